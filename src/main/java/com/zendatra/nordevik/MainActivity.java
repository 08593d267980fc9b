/*
 * Launcher activity that starts the SDK and then shows a grid of login buttons. onCreate runs a
 * fixed chain: SDK init with the game callback, the fast-login flag, WeChat init, one-key init,
 * the permission request and the update check. Only when the update check completes does
 * showLoginTypes build the grid. Every login button reports to the shared loginResult, which only
 * shows toasts. gameCallBack receives the actual login event and opens the user center and the
 * bind-phone prompt. onResume and onRequestPermissionsResult hand pending box-login info and
 * permission answers to their controllers.
 */
package com.zendatra.nordevik;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nordevik.adapters.GridSpaceItemDecoration;
import com.nordevik.adapters.HYGameLoginTypeAdapter;
import com.nordevik.ctrls.HYGameBoxCtrl;
import com.nordevik.ctrls.HYGameChuangLanPnsLoginCtrl;
import com.nordevik.ctrls.HYGameLoginCtrl;
import com.nordevik.ctrls.HYGamePermissionCtrl;
import com.nordevik.ctrls.HYGameUpdateCtrl;
import com.nordevik.ctrls.HYGameWechatCtrl;
import com.nordevik.interfaces.HYGameCallBack;
import com.nordevik.interfaces.HYGameCb;
import com.nordevik.interfaces.HYGameCommonResult;
import com.nordevik.interfaces.HYGameOnItemClickListener;
import com.nordevik.interfaces.HYGamePermissionFinished;
import com.nordevik.models.HYGameLoginTypeItem;
import com.nordevik.utils.HYGameImp;
import com.nordevik.utils.HYGameSettings;
import com.nordevik.utils.HYGameUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/*
* 启动页：初始化SDK，申请权限，检查更新，然后显示登录方式
* */
public class MainActivity extends Activity {

    /**
     * Receives the SDK-wide events registered in init. Most handlers only log; login success also
     * drives the post-login screens.
     */
    private final HYGameCallBack gameCallBack = new HYGameCallBack() {
        @Override
        public void onLoginSuccess(String userId, String token, String userName) {
            Log.d("game", "onLoginSuccess userId = " + userId + ", token = " + token + ", userName = " + userName);
            HYGameImp.instance().impShowUserCenter();
            // Requested after every login success. The tests show HYGameLoginCtrl skips the dialog
            // once isBindPhone is set, so already-bound accounts see nothing.
            HYGameLoginCtrl.instance().showBindPhoneView(MainActivity.this);
        }

        @Override
        public void onLogoutSuccess() {
            Log.d("game", "onLogoutSuccess");
        }

        @Override
        public void onPaySuccess(JSONObject result) {
            Log.d("game", "onPaySuccess " + result);
        }

        @Override
        public void onPayFailed(String code, String msg, String extra) {
            Log.d("game", "onPayFailed " + code + " " + msg);
        }
    };

    private final HYGameCommonResult loginResult = new HYGameCommonResult() {
        @Override
        public void onSuccess(String msg) {
            // An empty success message is not toasted. For example, jumpToBoxLogin reports "" when
            // the box client opens.
            if (!HYGameUtils.checkEmpty(msg)) {
                HYGameUtils.showToast(MainActivity.this, msg, 2);
            }
        }

        @Override
        public void onFailed(String msg) {
            HYGameUtils.showToast(MainActivity.this, msg, 2);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Activity activity = this;
        // The third argument is the explanation shown when storage permission is requested.
        HYGameImp.instance().init(this, gameCallBack, "为了保存账号密码图片，需要使用存储权限");
        HYGameSettings.instance().isOpenFastLogin = true;
        HYGameWechatCtrl.instance().initWechat(this);
        // The nested completions enforce the order. One-key init must finish before showLoginTypes
        // reads isSupportPnsLogin, permissions come before the update check, and the grid appears
        // last.
        HYGameChuangLanPnsLoginCtrl.instance().initPnsSDK(this, new HYGameCb() {
            @Override
            public void complete() {
                HYGamePermissionCtrl.instance().requestPermission(activity, new HYGamePermissionFinished() {
                    @Override
                    public void onPermissionFinished() {
                        HYGameUpdateCtrl.instance().checkUpdate(activity, new HYGameCb() {
                            @Override
                            public void complete() {
                                showLoginTypes();
                            }
                        });
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, including the first one after onCreate. The two nulls mean no
        // account or code is passed directly.
        if (HYGameBoxCtrl.instance().hasBoxLoginInfo(this)) {
            HYGameBoxCtrl.instance().verifyBoxLoginCode(this, null, null, loginResult);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission request started in onCreate is answered through the activity, so the
        // result must be forwarded for the chain to continue.
        HYGamePermissionCtrl.instance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void showLoginTypes() {
        final Activity activity = this;
        List<HYGameLoginTypeItem> items = new ArrayList<>();
        // items and actions are parallel lists: a click at position n runs actions.get(n), so
        // every add to one list must be paired with an add to the other.
        final List<Runnable> actions = new ArrayList<>();
        items.add(new HYGameLoginTypeItem("快速游戏", R.drawable.nordevik_icon_quick, new ColorDrawable(0xFFE65100)));
        actions.add(new Runnable() {
            @Override
            public void run() {
                HYGameLoginCtrl.instance().startQuickLogin(activity, loginResult);
            }
        });
        // The one-key entry is optional. Without it WeChat is at position 1 instead of 2, and
        // adding to both lists together keeps them aligned.
        if (HYGameSettings.instance().isSupportPnsLogin) {
            items.add(new HYGameLoginTypeItem("一键登录", R.drawable.nordevik_icon_pns, new ColorDrawable(0xFF1565C0)));
            actions.add(new Runnable() {
                @Override
                public void run() {
                    HYGameChuangLanPnsLoginCtrl.instance().clPnsLoginAuth(activity, loginResult);
                }
            });
        }
        items.add(new HYGameLoginTypeItem("微信登录", R.drawable.nordevik_icon_wechat, new ColorDrawable(0xFF2E7D32)));
        actions.add(new Runnable() {
            @Override
            public void run() {
                HYGameWechatCtrl.instance().startWechatLogin(activity, loginResult);
            }
        });
        items.add(new HYGameLoginTypeItem("盒子登录", R.drawable.nordevik_icon_box, new ColorDrawable(0xFF6A1B9A)));
        actions.add(new Runnable() {
            @Override
            public void run() {
                HYGameBoxCtrl.instance().jumpToBoxLogin(activity, loginResult);
            }
        });

        HYGameLoginTypeAdapter adapter = new HYGameLoginTypeAdapter(this, items);
        adapter.setOnItemClickListener(new HYGameOnItemClickListener() {
            @Override
            public void onClicked(int position) {
                actions.get(position).run();
            }
        });
        RecyclerView list = new RecyclerView(this);
        // Two columns, so four entries fill two rows and three entries leave the second row half
        // full.
        list.setLayoutManager(new GridLayoutManager(this, 2));
        list.addItemDecoration(new GridSpaceItemDecoration(10, 10, this));
        list.setAdapter(adapter);
        // The content view is set only when the onCreate chain ends; until then the activity has
        // no layout of its own.
        setContentView(list);
    }
}
