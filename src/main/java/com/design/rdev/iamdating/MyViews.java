package com.design.rdev.iamdating;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.design.rdev.iamdating.AdapterClasses.MyViewsRecyclerAdapter;
import com.design.rdev.iamdating.Utils.Registration;
import com.design.rdev.iamdating.Utils.ViewingHelper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the users the current user has viewed. Each entry under views/<uid>/my_views is
 * resolved through search/<viewed user id> and a distance request before it is added.
 */
public class MyViews extends Fragment {
    Context mContext;
    private static final String TAG = "ViewedMe";

    RecyclerView rv_views;
    MyViewsRecyclerAdapter mAdapter;
    FirebaseDatabase mDatabase;
    FirebaseAuth mAuth;
    FirebaseUser current_user;
    private boolean vip;

    private ArrayList<ViewingHelper> viewingHelpers = new ArrayList<>();
    private ArrayList<String> photo_url = new ArrayList<>();
    private ArrayList<String> nickname = new ArrayList<>();
    ArrayList<Registration> regs = new ArrayList<>();
    private ArrayList<Integer> distances = new ArrayList<>();
    ChildEventListener myViewsListener;

    DatabaseReference viewsRef,searchRef;

    String request_URL = com.design.rdev.iamdating.config.DistanceMatrixConfig.requestUrl();
    String key= "YOUR_API_KEY";
    RequestQueue requestQueue;
    SharedPreferences.Editor editor;


    SharedPreferences preferences;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_views_layout, container, false);

        // onAttach may have set mContext already; this overwrites it with the fragment's current
        // context.
        mContext = getContext();
        preferences = mContext.getSharedPreferences(getString(R.string.profile_data), Context.MODE_PRIVATE);
        // VIP status is read once per view creation and passed to every adapter built below.
        vip = preferences.getBoolean(mContext.getString(R.string.pref_vip), false);

        rv_views = view.findViewById(R.id.rv_views);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        rv_views.setLayoutManager(layoutManager);

        mDatabase = FirebaseDatabase.getInstance();
        viewsRef = mDatabase.getReference().child("views");
        searchRef = mDatabase.getReference().child("search");
        mAuth = FirebaseAuth.getInstance();
        current_user = mAuth.getCurrentUser();
        requestQueue = Volley.newRequestQueue(mContext);

        if(mContext != null){
            showMyViews();
        }
        return view;
    }


    private void showMyViews(){
        // onChildAdded fires once for each existing viewer, then once for each new one.
        myViewsListener = viewsRef.child(current_user.getUid()).child("my_views").addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                if(dataSnapshot.exists()){
                    final ViewingHelper helper = dataSnapshot.getValue(ViewingHelper.class);
                    // All five lists are cleared when a viewer arrives. Entries are appended
                    // together when that viewer's distance answer comes in, so index i means the
                    // same viewer in every list.
                    viewingHelpers.clear();
                    photo_url.clear();
                    nickname.clear();
                    regs.clear();
                    distances.clear();
                    searchRef.child(helper.getOther_id()).addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            final Registration reg = dataSnapshot.getValue(Registration.class);
                            // A viewed user whose search record is gone is left out.
                            if (reg == null) {
                                searchRef.child(helper.getOther_id()).removeEventListener(this);
                                return;
                            }

                            ///// Compute distance///////
                            String unit_choice = preferences.getString(mContext.getString(R.string.pref_units), "");
                            String my_lat_lng = preferences.getString(mContext.getString(R.string.pref_latitude), "")+","+preferences.getString(mContext.getString(R.string.pref_longitude), "");
                            String other_lat_lng = reg.getLatitude()+","+reg.getLongitude();
                            // "lat,lng" endpoints, as the other distance rows use, concatenated
                            // without encoding.
                            String url = request_URL+"units="+unit_choice+"&origins="+ my_lat_lng +"&destinations="+ other_lat_lng +"&key="+key;

                            JsonObjectRequest request = new JsonObjectRequest(url, new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    try {
                                        JSONArray rows_array = response.getJSONArray("rows");
                                        JSONObject rows = rows_array.getJSONObject(0);
                                        JSONArray elements_array = rows.getJSONArray("elements");
                                        JSONObject elements = elements_array.getJSONObject(0);
                                        JSONObject distance_obj = elements.getJSONObject("distance");
                                        String distance_text = distance_obj.getString("text");

                                        // The first space-separated token, without its thousands
                                        // separator, parses as a float. For example, "12.6 mi"
                                        // gives 12.6, which Math.round turns into 13.
                                        String text[] = distance_text.split(" ");
                                        float f = Float.valueOf(text[0].replace(",", ""));
                                        int distance = Math.round(f);

                                        Log.i("message: ",String.valueOf(distance)+"miles");

                                        viewingHelpers.add(helper);
                                        photo_url.add(reg.getPhoto_url());
                                        nickname.add(reg.getNickname());
                                        regs.add(reg);
                                        distances.add(distance);

                                        // Each answer builds a new adapter over the shared lists,
                                        // each row with its own distance.
                                        mAdapter = new MyViewsRecyclerAdapter(
                                                mContext,
                                                viewingHelpers,
                                                photo_url,
                                                nickname,
                                                vip,
                                                regs,
                                                distances
                                        );
                                        rv_views.setAdapter(mAdapter);
                                        mAdapter.notifyDataSetChanged();

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {

                                }
                            });
                            requestQueue.add(request);

                            searchRef.child(helper.getOther_id()).removeEventListener(this);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                viewsRef.child(current_user.getUid()).child("my_views").removeEventListener(this);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                viewsRef.child(current_user.getUid()).child("my_views").removeEventListener(this);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                viewsRef.child(current_user.getUid()).child("my_views").removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                viewsRef.child(current_user.getUid()).child("my_views").removeEventListener(this);
            }
        });
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewsRef.child(current_user.getUid()).child("my_views").removeEventListener(myViewsListener);
    }

    /**
     * Keeps the first context seen. onCreateView later replaces it with getContext().
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if(this.mContext == null){
            this.mContext = context;
        }
    }
}
