/*
 * Binds a list of login-type entries to fixed-size tiles in a RecyclerView. onCreateViewHolder
 * inflates a layout looked up by name through HYGameRes and wraps it in LoginTypeViewHoder, whose
 * constructor resolves the three child views. onBindViewHolder sizes the tile and fills it from
 * the list entry. Taps on the icon or the label report the adapter position to the listener given
 * to setOnItemClickListener, which is called without a null check, so it has to be set before any
 * tile is tapped.
 */
package com.nordevik.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nordevik.interfaces.HYGameOnItemClickListener;
import com.nordevik.models.HYGameLoginTypeItem;
import com.nordevik.tools.HYGameClickTool;
import com.nordevik.tools.HYGameRes;

import java.util.List;

public class HYGameLoginTypeAdapter extends RecyclerView.Adapter<LoginTypeViewHoder> {

    private Activity ac;
    private List<HYGameLoginTypeItem> loginTypeList;
    private HYGameOnItemClickListener onItemClickListener;

    public HYGameLoginTypeAdapter(Activity ac, List<HYGameLoginTypeItem> loginTypeList) {
        this.ac = ac;
        this.loginTypeList = loginTypeList;
    }

    @NonNull
    @Override
    public LoginTypeViewHoder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(ac).inflate(HYGameRes.instance().getLayoutId(ac, "nordevik_login_type_item"), parent, false);
        return new LoginTypeViewHoder(ac, view);
    }

    @Override
    public void onBindViewHolder(@NonNull LoginTypeViewHoder holder, int position) {

        // Every tile is forced to 76 by 26 dp, overriding the inflated size; at density 2 that is
        // 152 by 52 px.
        ViewGroup.LayoutParams layoutParams = holder.itemView.getLayoutParams();
        layoutParams.width = convertDpToPixel(76);
        layoutParams.height = convertDpToPixel(26);
        holder.itemView.setLayoutParams(layoutParams);

        HYGameLoginTypeItem loginType = loginTypeList.get(position);
        holder.nordevik_login_type_view.setBackgroundDrawable(loginType.bgColor);
        holder.nordevik_login_type_item_iv.setBackgroundResource(loginType.bgImage);
        holder.nordevik_login_type_item_tv.setText(loginType.name);

        // Icon and label share the same action, so a tap on either reports the same position,
        // captured when the item was bound.
        HYGameClickTool.bind(holder.nordevik_login_type_item_tv, new Runnable() {
            @Override
            public void run() {
                onItemClickListener.onClicked(position);
            }
        }, true);
        HYGameClickTool.bind(holder.nordevik_login_type_item_iv, new Runnable() {
            @Override
            public void run() {
                onItemClickListener.onClicked(position);
            }
        }, true);
    }

    @Override
    public int getItemCount() {
        return loginTypeList.size();
    }

    public void setOnItemClickListener(HYGameOnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * Uses the system display density and truncates, unlike PixelUtil, which uses the context's
     * density and rounds; 26dp at density 1.5 gives 39px.
     */
    private int convertDpToPixel(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density);
    }
}
