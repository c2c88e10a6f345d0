// Stand-in for the NAS: one user account of the accounts file.
package standin.nas;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * A user of the NAS, read from the accounts file: one account a line, "user password admin
 * [two-step]", separated by spaces; '#' starts a comment line. The two-step column is
 * "answer=<text>", "code=<digits>" or "setup" (required but not set up yet).
 */
public final class Account {

    public enum TwoStep { NONE, ANSWER, CODE, SETUP }

    public final String name;
    public final String password;
    public final boolean admin;
    public final TwoStep twoStep;
    /** The security answer or the authenticator code; "" for NONE and SETUP. */
    public final String secret;
    /** The NAS's numeric user id. */
    public final int uid;

    public Account(String name, String password, boolean admin, TwoStep twoStep, String secret, int uid) {
        this.name = name;
        this.password = password;
        this.admin = admin;
        this.twoStep = twoStep;
        this.secret = secret;
        this.uid = uid;
    }

    /**
     * True when the "pwd" value, the Base64 text of the password's UTF-8 bytes, is this account's
     * password.
     */
    public boolean passwordMatches(String encodedPassword) {
        if (encodedPassword == null) {
            return false;
        }
        try {
            String password = new String(Base64.getDecoder().decode(encodedPassword.trim()), StandardCharsets.UTF_8);
            return this.password.equals(password);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** The security answer matches whatever its case and surrounding blanks. */
    public boolean answerMatches(String answer) {
        return twoStep == TwoStep.ANSWER && answer != null && secret.equalsIgnoreCase(answer.trim());
    }

    public boolean codeMatches(String code) {
        return twoStep == TwoStep.CODE && code != null && secret.equals(code.trim());
    }

    /** Reads the accounts file; user ids are 1000, 1001, ... in the order of the file. */
    public static List<Account> load(Path file) throws IOException {
        List<Account> accounts = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] columns = line.split("\\s+");
            if (columns.length < 3) {
                throw new IOException("accounts file: user, password and admin flag needed: " + line);
            }
            TwoStep twoStep = TwoStep.NONE;
            String secret = "";
            if (columns.length > 3) {
                String column = columns[3];
                if (column.startsWith("answer=")) {
                    twoStep = TwoStep.ANSWER;
                    secret = column.substring("answer=".length());
                } else if (column.startsWith("code=")) {
                    twoStep = TwoStep.CODE;
                    secret = column.substring("code=".length());
                } else if (column.equals("setup")) {
                    twoStep = TwoStep.SETUP;
                } else {
                    throw new IOException("accounts file: unknown two-step column: " + line);
                }
            }
            accounts.add(new Account(columns[0], columns[1], columns[2].equals("1"), twoStep, secret, 1000 + accounts.size()));
        }
        return accounts;
    }
}
