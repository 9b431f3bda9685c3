package com.design.rdev.iamdating;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.volley.CacheDispatcher;

import org.robolectric.annotation.Config;

/** Visitors, likes, favourites and requests: their tabs' lists and rows. */
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public abstract class InteractionsTestBase extends AppTestBase {

    protected static final String DATE = "01/02/2026-10:00:00";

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

    /** Distance request queues started so far: each has one cache thread. */
    protected static long requestQueues() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof CacheDispatcher).count();
    }

    /** Binds the list's rows again, as a data change or scrolling back does. */
    protected static void rebind(RecyclerView list) {
        list.getAdapter().notifyDataSetChanged();
        idle();
    }

    /** Waits until that row is bound and its distance has come back from the distance service. */
    protected static View loadedRow(RecyclerView list, int nameId, String name) throws InterruptedException {
        waitUntil(() -> row(list, nameId, name) != null
                && row(list, nameId, name).findViewById(R.id.tv_distance).getTag() != null);
        return row(list, nameId, name);
    }

    /** Live Volley network threads; one request queue runs four. */
    protected static int volleyThreads() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getClass().getName().equals("com.android.volley.NetworkDispatcher")) count++;
        }
        return count;
    }

    /** Half a second for replies that should not come (distance, database) to arrive. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            idle();
            Thread.sleep(50);
        }
    }
}
