package com.lanmetro.base.wrapper.qid;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmetro.base.wrapper.R;

/**
 * Details of a QID account (extra "ACCOUNT_INFO"). Without the vendor's sign-in service no QID is
 * ever signed in, so the page shows the account as not signed in and offers no sign-out: it ends
 * with RESULT_CANCELED and no data.
 */
public class QBW_QidDetailActivity2 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qbw_activity_qid_unavailable);
        setTitle(R.string.qbw_qid_detail_title);
        String account = getIntent().getStringExtra("ACCOUNT_INFO");
        String message = getString(R.string.qbw_qid_not_signed_in);
        if (!TextUtils.isEmpty(account)) {
            message = account + "\n" + message;
        }
        ((TextView) findViewById(R.id.qbw_qid_message)).setText(message);
        findViewById(R.id.qbw_qid_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setResult(RESULT_CANCELED);
    }
}
