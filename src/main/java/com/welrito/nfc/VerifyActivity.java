/*
 * Lets the user submit a code for validation: it restores the saved language, shows the "reason"
 * extra passed by the caller, and on each button press runs a background task that posts the
 * trimmed code and a local timestamp as JSON to the server. When the reply's response object has
 * has_error equal to "false", its server_message is written to the private file "v" and
 * MainActivity replaces this screen; otherwise the error text, or the no-internet string, is
 * shown.
 */
package com.welrito.nfc;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyActivity extends AppCompatActivity {

    private String currentLang = "default";

    /**
     * Taken from the "nfc.server" system property when set, otherwise the built-in default.
     */
    private final String SERVER_URL = System.getProperty("nfc.server", "https://nfc-server.example/nfc/index.php");

    AuxiliarMethods auxiliarMethods = new AuxiliarMethods();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "a" argument is ignored for reads; null comes back if no language was ever saved.
        currentLang = auxiliarMethods.accessConfigurationData("read","lang","a", this);
        // Applied before setContentView so the layout and the title are resolved in the saved
        // language.
        if(currentLang!="default" && currentLang!=null){
            auxiliarMethods.changeLocale(currentLang, this);
            setTitle(R.string.app_name);
        }
        setContentView(R.layout.activity_verify);

        Intent i = getIntent();
        String reason = i.getStringExtra("reason");

        final TextView serverMessage = findViewById(R.id.textViewValidationResult);
        final Button validateButton = findViewById(R.id.validateButton);
        final ProgressBar pb = findViewById(R.id.progressBar);
        // Hidden until a request is in flight; onPostExecute hides it again.
        pb.setVisibility(View.INVISIBLE);

        serverMessage.setText(reason);

        validateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the previous result and starts a fresh task on every click.
                serverMessage.setText("");
                pb.setVisibility(View.VISIBLE);
                new requestAsync().execute();
            }
        });
    }


    public class requestAsync extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {
            try {
                EditText code = findViewById(R.id.editTextEnterCode);
                JSONObject postDataParams = new JSONObject();
                postDataParams.put("code", code.getText().toString().trim());
                Calendar cal = Calendar.getInstance();
                TimeZone tz = cal.getTimeZone();
                Date date = Calendar.getInstance(TimeZone.getDefault()).getTime();
                // Shifts UTC milliseconds by the zone offset, then truncates to seconds, e.g.
                // 1,000,000,000,000 ms at UTC+2 (offset 7,200,000 ms) gives 1,000,007,200.
                long unixTimeStamp = (date.getTime()+tz.getOffset(date.getTime()))/1000;
                postDataParams.put("local_date", unixTimeStamp);
                return RequestHandler.sendPost(SERVER_URL, postDataParams);
            } catch (Exception e) {
                // The "Exception" prefix is what onPostExecute looks for to show the no-internet
                // message.
                return "Exception" + e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String response) {
            if (response != null) {
                TextView serverMessage = findViewById(R.id.textViewValidationResult);
                // Any response containing this word, even a server reply, takes this branch.
                if (response.contains("Exception")) {
                    serverMessage.setText(R.string.no_internet);
                } else {
                    try {
                        JSONObject jObject = new JSONObject(response);
                        JSONObject responseObject = jObject.getJSONObject("response");
                        String hasError = responseObject.getString("has_error");
                        String error_message = responseObject.getString("error_message");
                        String server_message = responseObject.getString("server_message");
                        // has_error is compared as text, so only the exact string "false" counts
                        // as success.
                        if ("false".equals(hasError)) {
                            FileOutputStream fos = null;
                            try {
                                // MODE_PRIVATE overwrites any earlier content of "v"; navigation
                                // sits inside the try, so a failed open or write keeps the user on
                                // this screen.
                                fos = openFileOutput("v", Context.MODE_PRIVATE);
                                fos.write(server_message.getBytes());
                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                startActivity(intent);
                                finish();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                if (fos != null) {
                                    try {
                                        fos.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            serverMessage.setText(error_message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A malformed or incomplete reply is reported the same way as a connection
                        // failure.
                        serverMessage.setText(R.string.no_internet);
                    }
                }
            }
            // Runs on every path, including a null response, so the spinner never stays visible.
            ProgressBar pb = findViewById(R.id.progressBar);
            pb.setVisibility(View.INVISIBLE);
        }
    }
}
