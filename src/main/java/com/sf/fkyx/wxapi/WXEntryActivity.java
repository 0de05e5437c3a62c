package com.sf.fkyx.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sf.flat.MainActivity;

/**
 * WeChat's callback activity: hands WeChat's answer to MainActivity (singleTask, so it arrives in
 * onNewIntent) and closes.
 */
public class WXEntryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }
}
