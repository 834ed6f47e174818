/*
 * Lets the user fill in a job posting form and send it to the server's add_labor_demand endpoint.
 * onCreate binds the form fields and wires the submit and back buttons. submit() reads the session
 * values from the application object and a company id from the USERINFO preferences, builds a
 * form-encoded POST and sends it asynchronously. OkHttp runs the callbacks on a background thread,
 * so each toast and finish is posted back with runOnUiThread. A JSON reply whose status is 1
 * closes the screen; any other status leaves the form open and shows the server's message.
 */
package com.evsara.security.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.evsara.security.MyApplication;
import com.evsara.security.R;
import com.evsara.security.global.Global;
import com.evsara.security.utils.ActivityManager;
import com.zhy.autolayout.AutoLayoutActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class JobRequestActivity extends AutoLayoutActivity {
    private MyApplication myApplication;
    private EditText title;//岗位名称
    private EditText workType;//岗位工种
    private EditText unit;//薪资单位
    private EditText salary;//薪资
    private EditText workArea;//工作区域
    private EditText workAddress;//工作地址
    private EditText contacts;//联系人
    private EditText telephone;//联系电话
    private EditText jobDescription;//岗位描述
    private EditText jobRequirement;//任职要求
    private Button submit;
    private Spinner groupSpinner;
    private List<String> idList=new ArrayList<>();
    private List<String> nameList=new ArrayList<>();
    private List<String> idSortList=new ArrayList<>();
    private List<String> nameSortList=new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_request);
        // The cast requires the manifest's application class to be MyApplication, otherwise it
        // throws ClassCastException.
        myApplication= (MyApplication) getApplication();
        title=findViewById(R.id.title);
        workType=findViewById(R.id.need_type);
        salary=findViewById(R.id.salary);
        contacts=findViewById(R.id.contacts);
        telephone=findViewById(R.id.telephone);
        workArea=findViewById(R.id.work_area);
        workAddress=findViewById(R.id.work_address);
        jobDescription=findViewById(R.id.job_description);
        jobRequirement=findViewById(R.id.job_requirement);
        submit=findViewById(R.id.submit);
        groupSpinner=findViewById(R.id.company);
        unit=findViewById(R.id.unit);


        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        //返回界面
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * No field is checked before sending, so blank inputs go out as empty strings, and each tap
     * sends a new request.
     */
    private void submit(){
        FormBody body;
        OkHttpClient client = new OkHttpClient();
        // Mode 0 is MODE_PRIVATE; a missing COMPANY_ID is sent as an empty string.
        final SharedPreferences sharedPreferences = getSharedPreferences("USERINFO", 0);
        // The uid, token and role type come from MyApplication and must be non-null, since the
        // form builder rejects null values.
        body = new FormBody.Builder()
                .add("uid", myApplication.getUid())
                .add("token", myApplication.getToken())
                .add("role_type", myApplication.getRoleType())
                .add("company_id",sharedPreferences.getString("COMPANY_ID", ""))
                .add("title",title.getText().toString())
                .add("work_type",workType.getText().toString())
                .add("salary",salary.getText().toString())
                .add("contact",contacts.getText().toString())
                .add("telephone",telephone.getText().toString())
                .add("work_area",workArea.getText().toString())
                .add("work_address",workAddress.getText().toString())
                .add("job_description",jobDescription.getText().toString())
                .add("job_requirements",jobRequirement.getText().toString())
                .add("salary_unit",unit.getText().toString())
                .build();
        Request request = new Request.Builder()
                .post(body)
                .url(Global.WEBSITE + "appapi/add_labor_demand")
                .build();
        // enqueue returns at once, and these callbacks run off the UI thread, which is why every
        // view or toast call below is wrapped.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("1111111111111", "Submit Failed！");
                        // Covers connection failures and timeouts, where no reply reached the app.
                        showShortToast("网络出错，请稍后重试！");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                // requireNonNull throws if the response has no body; string() reads the whole body
                // and can only be called once.
                String result = Objects.requireNonNull(responseBody).string();
                Log.e("1111111111111", result);
                try {
                    final JSONObject jsonObject = new JSONObject(result);
                    // Runs on the callback thread with the parsed reply, before any toast is
                    // posted.
                    ActivityManager.checkIsLogin(JobRequestActivity.this,jsonObject);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // optString yields an empty string when msg is absent, so the toast
                            // can be blank.
                            showShortToast(jsonObject.optString("msg"));
                            // For example, {"status":1,"msg":"ok"} shows "ok" and closes the
                            // screen, while status 0, or no status at all since optInt then
                            // returns 0, shows the message and keeps the form.
                            if (jsonObject.optInt("status")==1){
                                finish();
                            }
                        }
                    });

                } catch (JSONException e) {
                    // Reached when the reply is not a JSON object, for example an HTML error page.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showShortToast("系统出错，请联系管理员！");
                        }
                    });
                }

            }
        });
    }

    /**
     * Uses the activity as context and must be called on the UI thread.
     */
    private void showShortToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
