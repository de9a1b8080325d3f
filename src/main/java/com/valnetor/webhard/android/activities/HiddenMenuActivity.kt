/*
 * Lets the user pick or type a main URL and an API URL, saves both through SettingsStore, and
 * restarts the app at PermissionCheckActivity. onCreate fills the choice lists and shows the
 * stored URL in each text view, falling back to a built-in default when nothing is stored. The two
 * text views hold the current selection, and the select dialogs, input dialogs and save
 * confirmation all read and write them. An int type runs through the dialog methods: 0 for the
 * main URL, 1 for the API URL, 2 for the save confirmation.
 */
package com.valnetor.webhard.android.activities

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.valnetor.webhard.android.R
import com.valnetor.webhard.android.utils.SettingsStore

class HiddenMenuActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Choices the select dialog offers for type 0; apiUrlList serves type 1.
     */
    var mainUrlList = arrayListOf<String>()
    var apiUrlList = arrayListOf<String>()

    private var saveButton: Button? = null
    private var mainUrlChangeButton: Button? = null
    private var apiUrlChangeButton: Button? = null

    private var mainUrlTextView: TextView? = null
    private var apiUrlTextView: TextView? = null

    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_hiddenmenu)
        bindViews()
        // setup default values
        var url = "https://home.service.example"
        mainUrlList.add("https://home.service.example")
        mainUrlList.add("https://home.service.example")
        var storedUrl = SettingsStore.getString(this, SettingsStore.Cmd.MAIN_URL)
        // A null or empty stored value keeps the default; comparing with "" ignoring case is the
        // same as an empty check.
        if (storedUrl != null && !storedUrl.equals("", ignoreCase = true)) {
            url = storedUrl
        }
        mainUrlTextView?.text = url

        // 초기값 설정
        val primaryServer = "https://api.service.example"
        val defaultServer = "https://api.service.example"

        // url is reset here so the main URL chosen above does not carry over as the API fallback.
        url = defaultServer
        apiUrlList.add(primaryServer)
        apiUrlList.add(defaultServer)
        storedUrl = SettingsStore.getString(this, SettingsStore.Cmd.API_URL)

        if (storedUrl != null && !storedUrl.equals("", ignoreCase = true)) {
            url = storedUrl
        }
        apiUrlTextView?.text = url
    }


    private fun bindViews() {
        saveButton = findViewById<Button>(R.id.button)
        mainUrlChangeButton = findViewById<Button>(R.id.btn_main_url_change)
        mainUrlTextView = findViewById<TextView>(R.id.textview_main_url)
        apiUrlChangeButton = findViewById<Button>(R.id.btn_api_url_change)
        apiUrlTextView = findViewById<TextView>(R.id.textview_api_url)

        // The !! throws at startup if the layout lacks any of these ids.
        saveButton!!.setOnClickListener(this)
        mainUrlChangeButton!!.setOnClickListener(this)
        apiUrlChangeButton!!.setOnClickListener(this)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.btn_main_url_change -> {
                showUrlSelectDialog(0)
            }
            R.id.btn_api_url_change -> {
                showUrlSelectDialog(1)
            }
            // The save button only checks that both text views are non-empty and then asks for
            // confirmation as type 2; the actual save happens in onInputPositiveClicked.
            R.id.button -> {
                val mainUrl = mainUrlTextView?.text?.toString()
                val apiUrl: String? = apiUrlTextView?.text?.toString()
                if (mainUrl == null || mainUrl.isEmpty()) {
                    Toast.makeText(this, "home main 주소를 선택하세요", Toast.LENGTH_SHORT).show()
                } else if (apiUrl == null || apiUrl.isEmpty()) {
                    Toast.makeText(this@HiddenMenuActivity, "api 서버주소를 선택하세요", Toast.LENGTH_SHORT).show()
                } else {
                    showUrlInputDialog(2)
                }
            }
            else -> {
            }
        }
    }

    private fun showUrlSelectDialog(type: Int) {
        val builder = AlertDialog.Builder(this)
        if(type == 0)  {
            builder.setTitle("home main 주소")
        } else {
            builder.setTitle("api 서버주소")
        }

        val arrayAdapter = ArrayAdapter<String>(
            this,
            android.R.layout.select_dialog_singlechoice
        )

        if(type == 0) {
            for (mainUrl in mainUrlList) {
                arrayAdapter.add(mainUrl)
            }
        } else {
            for (apiUrl in apiUrlList) {
                arrayAdapter.add(apiUrl)
            }
        }
        // The "기타" entry is appended last for every type, so with two URLs it sits at index 2.
        arrayAdapter.add("기타")
        builder.setNegativeButton(
            "취소"
        ) { dialog, which -> dismissSelectDialog(dialog, which) }
        // Tapping an item dismisses the dialog through AlertDialog's list handling, and the tapped
        // index goes to onUrlItemSelected.
        builder.setAdapter(arrayAdapter,
            { dialog, which ->
                onUrlItemSelected(arrayAdapter, type, dialog, which)
            })
        builder.show()
    }

    private fun onUrlItemSelected(arrayAdapter: ArrayAdapter<String>, type: Int, dialog: DialogInterface, which: Int) {
        val strName = arrayAdapter.getItem(which)
        // Choosing "기타" opens the input dialog, prefilled with the current value for the same
        // type; any other entry is copied straight into that type's text view.
        if ("기타".equals(strName, ignoreCase = true)) {
            showUrlInputDialog(type)
        } else {
            if(type == 0)  {
                mainUrlTextView?.text = strName
            } else {
                apiUrlTextView?.text = strName
            }
        }
    }

    private fun dismissSelectDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    private fun showUrlInputDialog(type: Int) {
        val builder = AlertDialog.Builder(this)
        // Type 2 reuses the input dialog as a confirmation, and the message sits in the editable
        // field; its text is ignored on confirm.
        if(type == 2) {
            builder.setTitle("알림")
        } else {
            builder.setTitle("주소입력")
        }
        val input = EditText(this)
        if(type == 0)  {
            input.setText(mainUrlTextView?.text)
        } else if(type == 2) {
            input.setText("해당 서버로 적용하시겠습니까?")
        } else {
            input.setText(apiUrlTextView?.text)
        }
        builder.setView(input)
        builder.setNegativeButton(
            "취소"
        ) { dialog, which -> dismissInputDialog(dialog, which) }
        builder.setPositiveButton(
            "확인"
        ) { dialog, which -> onInputPositiveClicked(type, input, dialog, which) }
        builder.show()
    }

    private fun dismissInputDialog(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

    private fun onInputPositiveClicked(
        type: Int,
        input: EditText,
        dialog: DialogInterface,
        which: Int
    ) {
        // Types 0 and 1 only copy the typed text into a text view; nothing is stored until the
        // type 2 confirmation.
        if(type == 0)  {
            mainUrlTextView?.text = input.text.toString()
        } else if(type == 2) {
            // The values stored are the current text views, not the confirmation field's text.
            SettingsStore.setString(this, SettingsStore.Cmd.MAIN_URL, mainUrlTextView?.text?.toString())
            SettingsStore.setString(this, SettingsStore.Cmd.API_URL, apiUrlTextView?.text?.toString())

            // The stored values are written first. Then every activity in this task is closed,
            // PermissionCheckActivity is requested, and System.exit(0) ends the process.
            finishAffinity()
            startActivity(Intent(this, PermissionCheckActivity::class.java))
            System.exit(0);
        } else {
            apiUrlTextView?.text = input.text.toString()
        }
        // Reached for types 0 and 1 only, since type 2 exits the process above.
        dialog.dismiss()
    }
}
