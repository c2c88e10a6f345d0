// Stand-in for the NAS: where a NAS path lies in the served folder tree.
package standin.nas;

import java.nio.file.Path;

/**
 * NAS paths as the app sends them, mapped into the folder tree: "/home/..." is the user's own
 * home (homes/<user>), any other "/<share>/..." the share's folder at the tree's root. A user
 * other than an admin may write only outside the other users' homes.
 */
final class NasPaths {

    private NasPaths() {
    }

    /**
     * The file of the NAS path for the user, or null for a path that leaves the tree or has no
     * share.
     */
    static Path resolve(NasState state, Account account, String nasPath) {
        if (nasPath == null || account == null) {
            return null;
        }
        String normalized = NasFiles.normalize(nasPath);
        if (normalized != null && normalized.contains("/qtf:/")) {
            // a team folder ("qtf://<share id>/..."), see NasFiles.resolve
            return state.getFiles().resolve(account, nasPath);
        }
        String path = nasPath.replace('\\', '/');
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.isEmpty()) {
            return null;
        }
        Path root = state.getRoot().toAbsolutePath().normalize();
        Path file;
        if (path.equals("home") || path.startsWith("home/")) {
            file = root.resolve("homes").resolve(account.name).resolve(path.substring("home".length()).replaceFirst("^/", ""));
        } else {
            file = root.resolve(path);
        }
        file = file.normalize();
        return file.startsWith(root) && !file.equals(root) ? file : null;
    }

    /**
     * Whether the user may write the file: not in a share made read-only for the user; admins
     * anywhere else, others not in another user's home.
     */
    static boolean canWrite(NasState state, Account account, Path file) {
        Path root = state.getRoot().toAbsolutePath().normalize();
        if (file.startsWith(root) && !file.equals(root) && state.isReadOnly(account.name, root.relativize(file).getName(0).toString())) {
            return false;
        }
        if (account.admin) {
            return true;
        }
        Path homes = state.getRoot().toAbsolutePath().normalize().resolve("homes");
        return !file.startsWith(homes) || file.startsWith(homes.resolve(account.name));
    }
}
