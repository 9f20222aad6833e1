/*
 * Shows a list of nearby users fetched from the server and lets the user greet them one at a time
 * or all at once. Each pull-to-refresh requests a random page and replaces the contents of
 * `users`, which the adapter reads directly. Tapping a row opens the user's details; the greeting
 * flag that screen sends back marks that user as greeted. The one-key greeting marks every
 * greetable user at once. For non-VIP users it works only while `AppUser` allows it, and otherwise
 * offers a membership dialog.
 */
package com.cydero.seeklove2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.cj.lib.app.http.AsyncHttpHelper;
import com.cj.xinhai.show.pay.util.UmengUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.cydero.seeklove2.adatper.NearbyAdapter;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.NearbyUser;
import com.cydero.seeklove2.util.AppAsyncHttpHelper;
import com.cydero.seeklove2.widget.ThemeDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EyesOnActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton backButton;
    private TextView titleView;
    private TextView confirmView;

    private PullToRefreshListView listView;
    private Button sayHiButton;

    private NearbyAdapter adapter;
    /**
     * Owned by this activity and shared with the adapter, so every change must be followed by
     * `notifyDataSetChanged`.
     */
    private List<NearbyUser> users;
    /**
     * Only consulted for non-VIP users (vip type 0). It is read from `AppUser` at creation and
     * cleared here after one use.
     */
    private boolean oneKeyEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eyeson);
        pageName = "暗送秋波";

        initViews();
    }

    private void initViews() {
        backButton = (ImageButton) findViewById(R.id.header_img_btn_back);
        titleView = (TextView) findViewById(R.id.header_tv_title);
        confirmView = (TextView) findViewById(R.id.header_tv_confirm);

        listView = (PullToRefreshListView) findViewById(R.id.pull_refresh_nearby);
        sayHiButton = (Button) findViewById(R.id.btn_one_key_say_hi);

        titleView.setText("暗送秋波");
        confirmView.setVisibility(View.INVISIBLE);

        backButton.setOnClickListener(this);
        sayHiButton.setOnClickListener(this);

        users = new ArrayList<>();
        adapter = new NearbyAdapter(this, users);
        listView.setAdapter(adapter);
        // The refresh listener below runs `loadNearby`, which fills the list when the answer
        // arrives.
        listView.autoRefresh();
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadNearby();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id, not the position, is used as the index into `users`. A row reporting
                // -1 is ignored.
                int pos = (int) id;
                if (pos != -1) {
                    // The second argument is true when this user cannot be greeted any more
                    // (`can_say_hi` is not 1).
                    startUserDetails(users.get(pos).getId(), users.get(pos).getCan_say_hi() != 1);
                }
            }
        });

        oneKeyEnabled = AppUser.getInstance().canOneKeyNearby();
    }

    private void loadNearby() {
        AsyncHttpHelper.RequestParams params = new AsyncHttpHelper.RequestParams();
        params.put("uid", String.valueOf(AppUser.getInstance().getUser().getId()));
        // Paired with the uid so the server returns a different slice of nearby users on each
        // refresh.
        params.put("page", randomPage());
        AppAsyncHttpHelper.httpsGet("/app/index/nearby.php", params, new AsyncHttpHelper.OnHttpListener() {
            @Override
            public void onHttpListener(boolean success, Object obj) {
                handleNearbyResponse(success, (JSONObject) obj);
            }
        });
    }

    /**
     * Every answer ends the refresh. Only a successful call with code 200 touches the list.
     * Anything else leaves the current users on screen.
     */
    private void handleNearbyResponse(boolean success, JSONObject obj) {
        listView.onRefreshComplete();
        if (success && obj.optInt("code", -1) == 200) {
            try {
                users.clear();
                JSONArray array = obj.getJSONObject("data").getJSONArray("msg");
                Gson gson = new Gson();
                // The `TypeToken` keeps the element type so Gson builds `NearbyUser` objects
                // rather than generic maps.
                List<NearbyUser> nearby = gson.fromJson(array.toString(), new TypeToken<List<NearbyUser>>(){}.getType());
                int len = nearby.size();
                for (int i = 0; i < len; i++) {
                    users.add(nearby.get(i));
                }
                adapter.notifyDataSetChanged();

                // The button is only ever shown here. Once a non-empty page arrives it stays
                // visible through later refreshes.
                if (nearby.size() > 0) {
                    sayHiButton.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void oneKeySayHi() {
        // VIP users skip the limit entirely. Non-VIP users either get the membership dialog or
        // spend their one allowed use.
        if (AppUser.getInstance().getUser().getVipType() == 0) {
            if (!oneKeyEnabled) {
                new ThemeDialog(this)
                        .setMessageTips("开通VIP服务，无限制使用群打招呼功能！")
                        .setItems(new String[]{"取消", "马上开通"})
                        .setOnActionClickListener(new ThemeDialog.OnActionClickListener() {
                            @Override
                            public void onActionClick(int position) {
                                if (position == 1) {
                                    Bundle bundle = new Bundle();
                                    // Order source 6 marks membership purchases started from this
                                    // dialog; the header link uses 5.
                                    bundle.putInt("orderFromType", 6);
                                    MembershipActivity.startActivity(EyesOnActivity.this, bundle);
                                    UmengUtil.onEventTimes(LokApp.getInstance(), "EyesOnActivity_openvip", "群打招呼开通vip");
                                }
                            }
                        })
                        .show();
                return;
            } else {
                // Clearing the flag makes a second tap in this screen show the dialog. Recording
                // the date in `AppUser` affects what `canOneKeyNearby` returns the next time this
                // screen is created.
                oneKeyEnabled = false;
                AppUser.getInstance().setOneKeyNearbyDate();
            }
        }

        // Only users still flagged 1 are collected, and each is flipped to 0 so a repeat tap skips
        // them. For example, flags 1, 0, 1 send the ids of the first and third users. An empty
        // list is still passed on.
        List<Integer> ids = new ArrayList<>();
        int len = users.size();
        for (int i = 0; i < len; i++) {
            NearbyUser user = users.get(i);
            if (user.getCan_say_hi() == 1) {
                ids.add(Integer.valueOf(user.getId()));
                user.setCan_say_hi(0);
            }
        }
        LokApp.getInstance().onekeySayHello(ids);
        adapter.notifyDataSetChanged();
    }

    private void startUserDetails(String userId, boolean sayHi) {
        Intent intent = new Intent(EyesOnActivity.this, UserDetailsActivity.class);
        intent.putExtra("USER_ID", userId);
        intent.putExtra("HI_FLAG", sayHi);
        // Request code 36 is the one `onActivityResult` reacts to.
        startActivityForResult(intent, 36);
    }

    private String randomPage() {
        Random random = new Random();
        // `nextInt(256)` yields 0 to 255 inclusive.
        int page = random.nextInt(256);
        return String.valueOf(page);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 36 && data != null) {
            // A missing flag counts as true, so a returned id is marked as greeted unless the
            // details screen explicitly sends false.
            boolean allowSayHi = data.getBooleanExtra("HI_FLAG", true);
            if (allowSayHi) {
                boolean modified = false;
                String id = data.getStringExtra("ID");
                // The same user objects, with the matching one set to 0, are copied back into
                // `users` in their original order.
                List<NearbyUser> updated = new ArrayList<>();
                for(NearbyUser user :users) {
                    if (id.equals(user.getId())) {
                        user.setCan_say_hi(0);
                        modified = true;
                    }
                    updated.add(user);
                }
                if (modified) {
                    users.clear();
                    int len = updated.size();
                    for (int i = 0; i < len; i++) {
                        users.add(updated.get(i));
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_img_btn_back:
                // Closing goes through `LokApp` rather than `finish` directly.
                LokApp.getInstance().removeActivity(this);
                break;
            case R.id.btn_one_key_say_hi:
                oneKeySayHi();
                UmengUtil.onEventTimes(LokApp.getInstance(), "EyesOnActivity_sayhi", "群打招呼");
                break;
            case R.id.header_tv_confirm: {
                Bundle bundle = new Bundle();
                bundle.putInt("orderFromType", 5);
                MembershipActivity.startActivity(EyesOnActivity.this, bundle);
                break;
            }
            default:
                break;
        }
    }
}
