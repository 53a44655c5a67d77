/*
 * Previews a drafted poll question and publishes it. The draft arrives as a JSON string in the
 * "possiblePollQuestion" extra and is shown as the only row of a PollQuestionsAdapter list; its
 * census value decides whether the target box is hidden or shows the census name. Publish opens a
 * progress dialog and hands a Handler to SohService.submitPollQuestion. The handler takes what 1
 * as failure and what 2 as a response; it reads the body and starts PollSubmissionDoneActivity
 * with the returned "poll" object. The dialog field is shared between submitPollQuestion and that
 * handler.
 */
package com.valvoza.soh.activity.polls;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.valvoza.soh.GlobalState;
import com.valvoza.soh.R;
import com.valvoza.soh.ShowOfHands;
import com.valvoza.soh.activity.EmbeddedBrowserActivity;
import com.valvoza.soh.adapter.PollQuestionsAdapter;
import com.valvoza.soh.helper.JsonDataHelper;
import com.valvoza.soh.model.SohDataProvider;
import com.valvoza.soh.service.SohService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class PollSubmitActivity extends Activity {
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.submit_poll_question_preview);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.view_style_a_title);
        TextView pageTitle = (TextView) this.findViewById(R.id.page_title);
        pageTitle.setText("PREVIEW");

        // Final so the publish listener can capture it; the same object fills the preview row and
        // is sent to the service.
        final JSONObject possiblePollQuestion = resolvePollQuestion();

        ImageView publishbutton = (ImageView) findViewById(R.id.right_button);
        publishbutton.setClickable(true);
        publishbutton.setImageResource(R.drawable.en_publish_button);

        publishbutton.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
                Log.d(this.getClass().getSimpleName(), "Built poll question! Information: " + possiblePollQuestion);
                 submitPollQuestion(possiblePollQuestion);
            }
        });

        ListView pollList = (ListView) findViewById(R.id.preview_list);
        // The single draft is wrapped in a one-element list so the regular poll list adapter can
        // render the preview.
        List<JSONObject> polls = new ArrayList<JSONObject>();
        polls.add(possiblePollQuestion);
        final PollQuestionsAdapter adapter = new PollQuestionsAdapter(this, polls);
        adapter.privateList = true;
        adapter.imageLoader = ImageLoader.getInstance();
        pollList.setAdapter(adapter);

        Log.d("PollSubmitActivity", "target is ["+possiblePollQuestion.optString("census")+"]");
        // optString returns "" for a missing census, so only an exact "None" hides the target
        // area; a draft with no census keeps the area visible with an empty name.
        if (("None".equals(possiblePollQuestion.optString("census")))) {
            Log.d("PollSubmitActivity", "hiding target area");
            LinearLayout targetLayout = (LinearLayout) findViewById(R.id.targetLayout);
            targetLayout.setVisibility(View.GONE);
        } else {
            TextView targetName = (TextView) findViewById(R.id.targetName);
            targetName.setText(possiblePollQuestion.optString("census"));
        }

        SohDataProvider sdp = new SohDataProvider(getBaseContext());
        sdp.getUserProfile();
        sdp.close();

        View questionTipsAndTricks = findViewById(R.id.questionTipsAndTricks);
        questionTipsAndTricks.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                String url = getString(R.string.tips_and_tricks_url);
                Intent browserIntent = new Intent(PollSubmitActivity.this, EmbeddedBrowserActivity.class);
                browserIntent.putExtra("url", url);
                PollSubmitActivity.this.startActivity(browserIntent);
            }
        });
    }

    /**
     * Throws if the activity was started without extras; PollTargetActivity's preview button
     * supplies "possiblePollQuestion".
     */
    private JSONObject resolvePollQuestion() {
        return JsonDataHelper.fromString(getIntent().getExtras().getString("possiblePollQuestion"));
    }

    /**
     * Set on each publish tap and dismissed by the handler, which is why it is a field rather than
     * a local.
     */
    private DialogInterface dialog;

    private void submitPollQuestion(JSONObject possiblePollQuestion) {
        // This four-argument show builds a dialog that the back key cannot cancel, so it stays up
        // until the handler dismisses it.
        dialog = ProgressDialog.show(PollSubmitActivity.this, "", "Submitting Question... Please wait...", true);

        // Created inside a click callback, this Handler is bound to the main thread's looper, so
        // handleMessage can dismiss the dialog and start activities whatever thread posts the
        // result.
        Handler submitPollHandler = new Handler() {
            public void handleMessage(Message message) {
                // what 1 carries an Exception in obj and what 2 an HttpResponse; any other code is
                // ignored and leaves the dialog showing.
                switch (message.what) {
                    case 1:
                        // submission failed
                        dialog.dismiss();
                        Exception e = (Exception) message.obj;
                        ShowOfHands.showGenericAlert("Error submitting poll information.  Please try again", PollSubmitActivity.this);
                        break;
                    case 2:
                        // submission succeeded
                        dialog.dismiss();
                        HttpResponse response = (HttpResponse) message.obj;
                        String result = "";

                        try {
                            BufferedReader rd = new BufferedReader(
                                    new InputStreamReader(response.getEntity().getContent()));
                            String line;
                            while ((line = rd.readLine()) != null) {
                                // readLine drops line breaks, so a body sent as the two lines
                                // {"poll": and {...}} is joined into one string, which JSON
                                // parsing still accepts.
                                result += line;
                            }
                            Log.d("PollSubmitActivity", "response from submission: " + result);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }

                        // If the body is not JSON or has no "poll" object, the exception is
                        // swallowed and the user stays on the preview with no message.
                        try {
                            JSONObject results = JsonDataHelper.fromString(result);

                            Intent intent = new Intent(getApplicationContext(), PollSubmissionDoneActivity.class);

                            // The poll is turned back into text because the done screen reads it
                            // as a string extra and parses it again.
                            intent.putExtra("newPollQuestion", results.getJSONObject("poll").toString());

                            startActivity(intent);
                        } catch (Exception exception) {
                        }
                        break;
                }
            }
        };

        // The outcome comes back only through submitPollHandler.
        SohService.submitPollQuestion(submitPollHandler, possiblePollQuestion);
    }
    @Override
    public void onResume() {
        super.onResume();
        ((GlobalState) getApplication()).trackScreen("Preview Question View");
    }
}
