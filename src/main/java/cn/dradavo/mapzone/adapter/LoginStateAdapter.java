/*
 * Binds one row for each login state, showing its name and 已登录 or 未登录. A tap on the first row
 * opens the tile account screen by class name, but only when that state is logged in; taps on the
 * other rows do nothing.
 */
package cn.dradavo.mapzone.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.dradavo.mapzone.R;
import cn.dradavo.mapzoneloginmodule.LoginUserState;

import java.util.List;

/**
 * The platforms the user can log in to and whether each is logged in, one row each; the first row
 * is the tile platform, and a tap on it while logged in opens its account details.
 */
public class LoginStateAdapter extends RecyclerView.Adapter<LoginStateAdapter.StateHolder> {
    private final Context context;
    private final List<LoginUserState> states;

    public LoginStateAdapter(Context context, List<LoginUserState> states) {
        this.context = context;
        this.states = states;
    }

    @Override
    public StateHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row is inflated from item_login_state; StateHolder looks up its two text views
        // once per row.
        return new StateHolder(LayoutInflater.from(context).inflate(R.layout.item_login_state, parent, false));
    }

    @Override
    public void onBindViewHolder(StateHolder holder, int position) {
        LoginUserState state = states.get(position);
        holder.nameView.setText(state.getName());
        // Login status is read at bind time, so a change in login shows only after the list is
        // refreshed.
        holder.stateView.setText(state.isLogin() ? "已登录" : "未登录");
        // Captures position and state when the row is bound, so the check below uses the values
        // from that bind.
        holder.itemView.setOnClickListener(v -> {
            if (position == 0 && state.isLogin()) {
                context.startActivity(new Intent().setClassName(context, "cn.dradavo.mapzone.activity.TileLoginInfoActivity"));
            }
        });
    }

    @Override
    public int getItemCount() {
        return states.size();
    }

    /**
     * Holds the name and status views so binding does not repeat findViewById.
     */
    static class StateHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView stateView;

        StateHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.tv_login_state_name);
            stateView = itemView.findViewById(R.id.tv_login_state);
        }
    }
}
