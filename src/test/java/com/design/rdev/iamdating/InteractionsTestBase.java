package com.design.rdev.iamdating;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.design.rdev.iamdating.Utils.Registration;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Visitors, likes, favourites and requests: the cached profile, database reads and rows. */
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public abstract class InteractionsTestBase extends AppTestBase {

    protected static final String DATE = "01/02/2026-10:00:00";

    protected static SharedPreferences prefs() {
        Context app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getString(R.string.profile_data), Context.MODE_PRIVATE);
    }

    protected static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The signed-in profile as LandingScreen caches it in profile_data before it opens these screens. */
    protected static void cached(Registration me) {
        prefs().edit().putString(s(R.string.pref_user_Id), me.getUser_Id())
                .putString(s(R.string.pref_nickname), me.getNickname())
                .putString(s(R.string.pref_gender), me.getUser_gender())
                .putString(s(R.string.pref_age), me.getAge())
                .putInt(s(R.string.pref_absolute_height), me.getHeight())
                .putBoolean(s(R.string.pref_vip), me.isVip())
                .putString(s(R.string.pref_units), me.getUnits())
                .putString(s(R.string.pref_credit_amount), me.getCredit_amount())
                .putString(s(R.string.pref_latitude), me.getLatitude())
                .putString(s(R.string.pref_longitude), me.getLongitude()).commit();
    }

    /** The value stored at a database path (null when missing). */
    protected Object value(String path) {
        Object[] out = new Object[1];
        db.child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                out[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return out[0];
    }

    protected static RecyclerView list(AppCompatActivity screen, Class<? extends Fragment> tab, int id) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment) && fragment.getView() != null) {
                return fragment.getView().findViewById(id);
            }
        }
        throw new AssertionError("no tab " + tab.getSimpleName());
    }

    /** The bound row whose TextView nameId shows name, or null. */
    protected static View row(RecyclerView list, int nameId, String name) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && name.equals(((TextView) holder.itemView.findViewById(nameId)).getText().toString())) {
                return holder.itemView;
            }
        }
        return null;
    }

    /** Waits until that row is bound and its distance has come back from the distance service. */
    protected static View loadedRow(RecyclerView list, int nameId, String name) throws InterruptedException {
        waitUntil(() -> row(list, nameId, name) != null
                && row(list, nameId, name).findViewById(R.id.tv_distance).getTag() != null);
        return row(list, nameId, name);
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
