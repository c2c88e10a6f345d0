package com.lanmetro.base.wrapper.qid;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanmetro.base.wrapper.R;

/**
 * QID sign-in page. The vendor's sign-in service is not part of this build, so the page only says
 * that signing in is not available; it always ends with RESULT_CANCELED.
 */
public class QBW_QidLogin2 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qbw_activity_qid_unavailable);
        setTitle(R.string.qbw_qid_signin_title);
        ((TextView) findViewById(R.id.qbw_qid_message)).setText(R.string.qbw_qid_signin_not_available);
        findViewById(R.id.qbw_qid_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setResult(RESULT_CANCELED);
    }
}
