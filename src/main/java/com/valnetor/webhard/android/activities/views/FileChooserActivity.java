package com.valnetor.webhard.android.activities.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Picks one or more files for upload with the system document picker and hands its answer back
 * unchanged: one file as data.getData(), several as data.getClipData(). The picker grants read
 * access that the caller can persist with takePersistableUriPermission.
 */
public class FileChooserActivity extends Activity {

    private static final int REQUEST_CODE_OPEN_DOCUMENT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When re-created while the picker is open, the picker's answer still comes back here.
        if (savedInstanceState != null) return;

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CODE_OPEN_DOCUMENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_OPEN_DOCUMENT) {
            setResult(resultCode, data);
            finish();
        }
    }
}
