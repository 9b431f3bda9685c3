/*
 * Shows the pre-chat screen: it loads the user's chat nickname and country from Firebase, lets
 * them pick nickname, background and message colours from a resource array of "r,g,b" strings, and
 * keeps those choices and copied profile fields in the chat_profile preferences. A second Firebase
 * listener on chat_users_data records in profilePrefs whether a chat profile exists and whether
 * the user is banned. The entrance buttons read those flags to either create the chat profile (age
 * 18 or over only) or upload the stored colours and open ChatActivity. The user's status flag is
 * set true under the profile and search nodes on create, start and resume, and false on destroy.
 */
package com.design.rdev.iamdating;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.design.rdev.iamdating.AdapterClasses.ColorListAdapter;
import com.design.rdev.iamdating.Utils.MainChatHelper;
import com.design.rdev.iamdating.Utils.Registration;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Chat extends AppCompatActivity {
    private static final String TAG = Chat.class.getSimpleName();
    /**
     * Maximum number of characters accepted in the reason field of the moderator application
     * dialog.
     */
    private static final int DEFAULT_DESCRIPTION_LENGTH_LIMIT = 150;

    Calendar calendar;
    ColorListAdapter colorListAdapter;

    Button btn_apply;
    TextView tv_nickname_value,tv_country_value;
    Spinner color_spinner,bg_spinner,text_color_spinner;

    /**
     * Holds app-wide flags read here: the VIP flag, whether a chat profile exists and whether the
     * user is banned from chat.
     */
    SharedPreferences profilePrefs;
    SharedPreferences.Editor editor;
    /**
     * Holds the chosen colour strings and the profile fields copied from Firebase;
     * createChatProfile and the entrance methods read it back.
     */
    SharedPreferences chat_profile;
    SharedPreferences.Editor chat_editor;

    /**
     * Each entry must be three comma-separated integers, because every colour reader splits on ","
     * and parses indexes 0 to 2; index 1 is the default text colour and index 0 the default
     * background.
     */
    String [] colors;
    TextView tv_chat_welcome_title,tv_entrance_title,tv_example_nickname,tv_example_message;
    View view_chat_login;
    View cl_customization_view,cl_vip_entrance,cl_basic_entrance;
    Button btn_change_style,btn_dismiss_style;

    /**
     * Chooses which entrance layout is shown; read once in onCreate from profilePrefs, defaulting
     * to false.
     */
    boolean  vip;

    FirebaseDatabase mDatabase;
    FirebaseAuth mAuth;
    FirebaseUser current_user;
    DatabaseReference mReference,currentUserRef,userRef,searchRef,chat_users_data;
    AdapterView.OnItemSelectedListener txt_color_listener,bg_color_listener,msg_txt_color_listener;
    DatabaseReference developers;
    /**
     * Kept so onDestroy can detach the same listener instances that were registered.
     */
    ValueEventListener userDataListener,chatUsersDataListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.chat_layout);


        profilePrefs = getSharedPreferences(getString(R.string.profile_data),MODE_PRIVATE);
        chat_profile = getSharedPreferences(getString(R.string.chat_profile_data),MODE_PRIVATE);

        mDatabase = FirebaseDatabase.getInstance();
        mAuth = FirebaseAuth.getInstance();
        current_user = mAuth.getCurrentUser();
        calendar = Calendar.getInstance();

        mReference = mDatabase.getReference().child("chat");
        // Expects a signed-in user, since the uid of the current user is used to build this path
        // and every per-user path below.
        currentUserRef = mDatabase.getReference().child("user_profiles").child(current_user.getUid());
        userRef = mDatabase.getReference().child(getString(R.string.db_user_profiles_node));
        searchRef = mDatabase.getReference().child(getString(R.string.db_search_node));
        chat_users_data = mDatabase.getReference().child("chat_users_data");
        btn_apply = findViewById(R.id.btn_apply);
        developers = mDatabase.getReference().child("developers_messages");

        // Must run before the adapters and listeners below, which use the spinner and preview
        // views it looks up.
        ViewInitialise();

        colors = getResources().getStringArray(R.array.text_colors);
        colorListAdapter = new ColorListAdapter(this, R.layout.color_list, colors);
        // One adapter instance is shared by all three spinners, so each position maps to the same
        // entry of colors.
        color_spinner.setAdapter(colorListAdapter);
        bg_spinner.setAdapter(colorListAdapter);
        text_color_spinner.setAdapter(colorListAdapter);

        // Built here but only attached in ShowEditor, so spinner changes are saved and previewed
        // only after the editor is opened.
        txt_color_listener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int itemPosition = color_spinner.getSelectedItemPosition();
                String color_text_value = colors[itemPosition];

                chat_editor = chat_profile.edit();
                chat_editor.putString(getString(R.string.chat_profile_txt_color),color_text_value);
                chat_editor.apply();

                // A value such as "12,34,56" yields Color.rgb(12,34,56); a non-numeric part throws
                // NumberFormatException and fewer than three parts throws
                // ArrayIndexOutOfBoundsException.
                String [] text_color_RGB = color_text_value.split(",");
                int textColorRed = Integer.parseInt(text_color_RGB[0]);
                int textGreen = Integer.parseInt(text_color_RGB[1]);
                int textBlue = Integer.parseInt(text_color_RGB[2]);

                tv_example_nickname.setTextColor(Color.rgb(textColorRed,textGreen,textBlue));
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }};

        // Same flow as the text colour listener, but stores the background key and paints the
        // nickname preview's background.
        bg_color_listener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int itemPosition = bg_spinner.getSelectedItemPosition();
                String color_bg_value = colors[itemPosition];

                chat_editor = chat_profile.edit();
                chat_editor.putString(getString(R.string.chat_profile_bg_color),color_bg_value);
                chat_editor.apply();

                String [] bg_color_RGB = color_bg_value.split(",");
                int bgRed = Integer.parseInt(bg_color_RGB[0]);
                int bgGreen = Integer.parseInt(bg_color_RGB[1]);
                int bgBlue = Integer.parseInt(bg_color_RGB[2]);

                tv_example_nickname.setBackgroundColor(Color.rgb(bgRed,bgGreen,bgBlue));
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };

        // Same flow again for the message text colour, previewed on the example message rather
        // than the nickname.
        msg_txt_color_listener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int itemPosition = text_color_spinner.getSelectedItemPosition();
                String color_msg_txt_value = colors[itemPosition];

                chat_editor = chat_profile.edit();
                chat_editor.putString(getString(R.string.chat_profile_msg_color),color_msg_txt_value);
                chat_editor.apply();

                String [] msg_txt_color_rgb = color_msg_txt_value.split(",");
                int msgRed = Integer.parseInt(msg_txt_color_rgb[0]);
                int msgGreen = Integer.parseInt(msg_txt_color_rgb[1]);
                int msgBlue = Integer.parseInt(msg_txt_color_rgb[2]);

                tv_example_message.setTextColor(Color.rgb(msgRed,msgGreen,msgBlue));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        };

        vip = profilePrefs.getBoolean(getString(R.string.pref_vip),false);

        // Non-VIP users see only the basic entrance and VIP users only the VIP entrance; both
        // buttons share the same entry logic.
        if(vip == false)
        {
            cl_basic_entrance.setVisibility(View.VISIBLE);
            cl_vip_entrance.setVisibility(View.GONE);
        }else
        {
            cl_basic_entrance.setVisibility(View.GONE);
            cl_vip_entrance.setVisibility(View.VISIBLE);
        }

        // Both calls register persistent listeners whose results land in preferences
        // asynchronously, so the entrance methods see whatever has arrived by the time the user
        // taps.
        getUserData();
        loadChatUserData();
        setOnline();
    }

    /**
     * Resets all three stored colours and both previews to the defaults: index 1 for nickname and
     * message text, index 0 for the nickname background.
     */
    public void setNoStyle()
    {
        String colour_text_value = colors[1];
        String colour_bg_style = colors[0];
        String colour_msg_txt = colors[1];

        chat_editor = chat_profile.edit();
        chat_editor.putString(getString(R.string.chat_profile_txt_color),colour_text_value);
        chat_editor.putString(getString(R.string.chat_profile_bg_color),colour_bg_style);
        chat_editor.putString(getString(R.string.chat_profile_msg_color),colour_msg_txt);
        chat_editor.apply();

        tv_example_nickname.setTextColor(ColorStyle(colour_text_value));
        tv_example_nickname.setBackgroundColor(ColorStyle(colour_bg_style));
        tv_example_message.setTextColor(ColorStyle(colour_msg_txt));
    }

    /**
     * Converts one "r,g,b" entry to a packed colour int; the same parsing and exceptions apply as
     * in the spinner listeners.
     */
    public int ColorStyle(String colorData){
        String[] color_info = colorData.split(",");
        int Red = Integer.parseInt(color_info[0]);
        int Green = Integer.parseInt(color_info[1]);
        int Blue = Integer.parseInt(color_info[2]);

        return Color.rgb(Red,Green,Blue);
    }

    /**
     * Looks up only the views the rest of the class touches; btn_apply is bound separately in
     * onCreate.
     */
    public void ViewInitialise()
    {
        tv_entrance_title = findViewById(R.id.tv_entrance_title);
        view_chat_login = findViewById(R.id.view_chat_login);

        tv_nickname_value = findViewById(R.id.tv_nickname_value);
        tv_country_value = findViewById(R.id.tv_country_value);

        //CustomizationViews
        color_spinner = findViewById(R.id.color_spinner);
        bg_spinner = findViewById(R.id.bg_spinner);
        text_color_spinner = findViewById(R.id.text_color_spinner);

        tv_example_nickname = findViewById(R.id.tv_example_nickname);
        tv_example_message = findViewById(R.id.tv_example_message);

        cl_customization_view = findViewById(R.id.cl_customization_view);
        cl_vip_entrance = findViewById(R.id.cl_vip_entrance);
        cl_basic_entrance = findViewById(R.id.cl_basic_entrance);

        btn_change_style = findViewById(R.id.btn_change_style);
        btn_dismiss_style = findViewById(R.id.btn_dismiss_style);
    }

    public void getUserData()
    {
        // Fires once with current data and again on every change until onDestroy removes it.
        userDataListener = currentUserRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Registration info = dataSnapshot.getValue(Registration.class);

                tv_nickname_value.setText(info.getChat_nickname());
                tv_country_value.setText(info.getCountry());

                // Copies the profile into chat_profile so createChatProfile can build the chat
                // record later without another database read.
                chat_editor = chat_profile.edit();
                chat_editor.putString(getString(R.string.chat_profile_country),info.getCountry());
                chat_editor.putString(getString(R.string.chat_profile_nickname),info.getChat_nickname());
                chat_editor.putString(getString(R.string.chat_profile_uid),info.getUser_Id());
                chat_editor.putString(getString(R.string.chat_profile_gender),info.getUser_gender());
                chat_editor.putString(getString(R.string.chat_profile_age),info.getAge());
                chat_editor.putBoolean(getString(R.string.chat_profile_is_vip),info.isVip());
                chat_editor.apply();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) { }
        });
    }

    /**
     * Each navigation method opens its screen and finishes this one, so Back from there does not
     * return here.
     */
    public void toSearch(View v)
    {
        startActivity(new Intent(Chat.this,SearchView.class));
        finish();
    }

    public void toMessages(View v)
    {
        startActivity(new Intent(Chat.this,Messages.class));
        finish();
    }

    public void toProfile(View v)
    {
        startActivity(new Intent(Chat.this,UserScreen.class));
        finish();
    }

    public void toPhotos(View v)
    {
        startActivity(new Intent(Chat.this,Photos.class));
        finish();
    }

    public void toAppSettings(View v)
    {
        startActivity(new Intent(Chat.this,AppSettings.class));
        finish();
    }

    public void toHelp(View v)
    {
        Toast.makeText(this, "Unavailable on beta testing version", Toast.LENGTH_LONG).show();
    }

    public void toApply(View v)
    {
        // The dialog is shown before its views are looked up; the click handler below closes over
        // those views.
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.mod_apply_dialog_layout);

        dialog.show();

        final TextView tv_mod_name = dialog.findViewById(R.id.tv_mod_name);
        final EditText et_mod_name = dialog.findViewById(R.id.et_mod_name);
        final EditText et_reason = dialog.findViewById(R.id.et_reason);
        // Caps the reason text at 150 characters as it is typed.
        et_reason.setFilters(new InputFilter[]{new InputFilter.LengthFilter(DEFAULT_DESCRIPTION_LENGTH_LIMIT)});


        Button btn_send_apply = dialog.findViewById(R.id.btn_send_apply);
        btn_send_apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nickname= et_mod_name.getText().toString().trim();
                // Nickname must be 6 to 15 characters after trimming: "abc" (3) only turns the
                // label red, while "abcdef" (6) is sent.
                if(nickname.length() < 6 || nickname.length() > 15){

                    tv_mod_name.setTextColor(Color.RED);
                    Log.e(TAG,nickname);
                }else
                {
                    Log.e(TAG,nickname);
                    String reason = et_reason.getText().toString();
                    String mod_name= et_mod_name.getText().toString().trim();


                    ModApplyHelper applyData = new ModApplyHelper(current_user.getUid(),mod_name,reason);
                    // setValue replaces the node, so a second application from the same uid
                    // overwrites the first.
                    developers.child("mod_applications").child(current_user.getUid()).setValue(applyData);

                    // The activity is finished before the dialog is dismissed; both happen only on
                    // a valid submission.
                    finish();
                    dialog.dismiss();
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // The superclass call finishes this activity; LandingScreen is then started in its place.
        super.onBackPressed();
        startActivity(new Intent(Chat.this,LandingScreen.class));
        finish();
    }

    public void loadChatUserData()
    {
        // Fires with the whole chat_users_data node, so every change to any user's entry reruns
        // this block.
        chatUsersDataListener = chat_users_data.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // With no entry for this uid only the ban flag is cleared; chat_user_exists is
                // left as it was.
                if(!dataSnapshot.child(current_user.getUid()).exists())
                {
                    editor = profilePrefs.edit();
                    editor.putBoolean(getString(R.string.is_banned_from_chat),false);
                    editor.apply();
                }else
                {
                    // Marks the profile as existing so the entrance methods skip creation.
                    editor = profilePrefs.edit();
                    editor.putBoolean(getString(R.string.chat_user_exists),true);
                    editor.apply();
                    MainChatHelper info = dataSnapshot.child(current_user.getUid()).getValue(MainChatHelper.class);
                    // Each callback with an existing entry resets the stored colours and previews
                    // to the defaults.
                    setNoStyle();
                    boolean isBanned = info.isBanned();
                    editor = profilePrefs.edit();
                    editor.putBoolean(getString(R.string.is_banned_from_chat),isBanned);
                    editor.apply();
                    if(isBanned == true)
                    {
                        Toast.makeText(Chat.this, "You have been banned from chat, contact administrator", Toast.LENGTH_LONG).show();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) { }
        });
    }

    /**
     * Entry flow: create the profile if none is recorded, else refuse when banned, else push the
     * three stored colours to this user's entry and open ChatActivity.
     */
    public void enterChat(View v)
    {
        Intent toChatOnline = new Intent(Chat.this,ChatActivity.class);

        String uid = profilePrefs.getString(getString(R.string.pref_user_Id),"");
        boolean does_user_exists = profilePrefs.getBoolean(getString(R.string.chat_user_exists),false);
        if(does_user_exists == false)
        {
            createChatProfile();
        }else {

            boolean isBanned = profilePrefs.getBoolean(getString(R.string.is_banned_from_chat),false);

            if(isBanned)
            {
                Toast.makeText(Chat.this, "You have been banned from chat, contact administrator", Toast.LENGTH_LONG).show();
            }else
            {
                // Unset colours are uploaded as empty strings.
                String UserTextColor = chat_profile.getString(getString(R.string.chat_profile_txt_color),"");
                String UserBackgroundColor = chat_profile.getString(getString(R.string.chat_profile_bg_color),"");
                String UserMessageTextColor = chat_profile.getString(getString(R.string.chat_profile_msg_color),"");

                chat_users_data.child(current_user.getUid()).child(getString(R.string.chat_text_color)).setValue(UserTextColor);
                chat_users_data.child(current_user.getUid()).child(getString(R.string.chat_bg_color)).setValue(UserBackgroundColor);
                chat_users_data.child(current_user.getUid()).child(getString(R.string.chat_msg_color)).setValue(UserMessageTextColor);
                startActivity(toChatOnline);
                finish();
            }
        }
    }

    /**
     * Formats the current moment as 24-hour time, a bar, then day/month/year, using the default
     * locale and time zone.
     */
    public String timeStamp()
    {
        Date date = new Date();
        String pattern = "HH:mm:ss | dd/MM/yyyy";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        String timeString = simpleDateFormat.format(date);

        return timeString;
    }
    public void createChatProfile()
    {
        // Falls back to the default colours when the user never changed them.
        String UserTextColor = chat_profile.getString(getString(R.string.chat_profile_txt_color),colors[1]);
        String UserMessageTextColor = chat_profile.getString(getString(R.string.chat_profile_msg_color),colors[1]);
        String UserBackgroundColor = chat_profile.getString(getString(R.string.chat_profile_bg_color),colors[0]);

        String UserCountry = chat_profile.getString(getString(R.string.chat_profile_country),"");
        String UserNickname = chat_profile.getString(getString(R.string.chat_profile_nickname),"");
        String UserUid = chat_profile.getString(getString(R.string.chat_profile_uid),"");
        String UserGender = chat_profile.getString(getString(R.string.chat_profile_gender),"");
        String UserAge  = chat_profile.getString(getString(R.string.chat_profile_age),"");
        boolean UserIsVip = chat_profile.getBoolean(getString(R.string.chat_profile_is_vip),false);
        String timestamp = timeStamp();

        // The remaining arguments are fixed values passed for every new profile.
        MainChatHelper chat_user = new MainChatHelper(UserUid,UserNickname,timestamp,UserGender,"simple",true,false,UserAge,UserCountry,UserTextColor,UserBackgroundColor,"newbie",UserMessageTextColor,UserIsVip);

        // An empty age means getUserData has not yet stored the profile, so nothing is created and
        // nothing is shown.
        if(UserAge.isEmpty())
        {
            return;
        }
        // Age "17" only shows the restriction toast; "18" writes the profile, marks it as existing
        // and opens ChatActivity.
        int age = Integer.parseInt(UserAge);
        if(age < 18)
        {
            Toast.makeText(Chat.this, "Chat has an age restriction", Toast.LENGTH_LONG).show();
        }else if(age >= 18)
        {
            chat_users_data.child(current_user.getUid()).setValue(chat_user);

            editor = profilePrefs.edit();
            editor.putBoolean(getString(R.string.chat_user_exists),true);
            editor.apply();

            Toast.makeText(Chat.this, "Chat profile creation successful", Toast.LENGTH_LONG).show();
            startActivity(new Intent(Chat.this,ChatActivity.class));
            finish();
        }
    }

    /**
     * Shows the colour editor and attaches the spinner listeners that save and preview selections.
     */
    public void ShowEditor(View v)
    {
        cl_customization_view.setVisibility(View.VISIBLE);
        btn_change_style.setVisibility(View.INVISIBLE);
        btn_dismiss_style.setVisibility(View.VISIBLE);

        color_spinner.setOnItemSelectedListener(txt_color_listener);
        bg_spinner.setOnItemSelectedListener(bg_color_listener);
        text_color_spinner.setOnItemSelectedListener(msg_txt_color_listener);
    }

    /**
     * Hiding the editor also discards any chosen colours by resetting them to the defaults.
     */
    public void HideEditor(View v)
    {
        cl_customization_view.setVisibility(View.GONE);
        btn_change_style.setVisibility(View.VISIBLE);
        btn_dismiss_style.setVisibility(View.INVISIBLE);
        setNoStyle();
    }

    /**
     * Same entry flow as enterChat, used by the basic entrance layout.
     */
    public void basicEntrance(View v)
    {
        Intent toChatOnline = new Intent(Chat.this,ChatActivity.class);
        boolean does_user_exists = profilePrefs.getBoolean(getString(R.string.chat_user_exists),false);
        if(does_user_exists == false)
        {
            createChatProfile();
        }else {

            boolean isBanned = profilePrefs.getBoolean(getString(R.string.is_banned_from_chat),false);

            if(isBanned)
            {
                Toast.makeText(Chat.this, "You have been banned from chat, contact administrator", Toast.LENGTH_LONG).show();
            }else
            {
                String UserTextColor = chat_profile.getString(getString(R.string.chat_profile_txt_color),"");
                String UserBackgroundColor = chat_profile.getString(getString(R.string.chat_profile_bg_color),"");
                String UserMessageTextColor = chat_profile.getString(getString(R.string.chat_profile_msg_color),"");

                chat_users_data.child(current_user.getUid()).child(getString(R.string.chat_text_color)).setValue(UserTextColor);
                chat_users_data.child(current_user.getUid()).child(getString(R.string.chat_bg_color)).setValue(UserBackgroundColor);
                chat_users_data.child(current_user.getUid()).child(getString(R.string.chat_msg_color)).setValue(UserMessageTextColor);
                startActivity(toChatOnline);
                finish();
            }
        }
    }

    public void toVip(View v)
    {
        startActivity(new Intent(Chat.this,BuyVip.class));
        finish();
    }

    /**
     * Writes the same status flag to both the profile node and the search node so each stays in
     * sync.
     */
    public void setOnline()
    {
        userRef.child(current_user.getUid()).child("status").setValue(true);
        searchRef.child(current_user.getUid()).child("status").setValue(true);
    }

    public void setOffline()
    {
        userRef.child(current_user.getUid()).child("status").setValue(false);
        searchRef.child(current_user.getUid()).child("status").setValue(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        setOnline();
    }

    @Override
    protected void onStop() {
        // Leaving the screen finishes it, which leads to onDestroy and the offline status.
        super.onStop();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching both listeners stops callbacks from writing to preferences after the screen is
        // gone.
        currentUserRef.removeEventListener(userDataListener);
        chat_users_data.removeEventListener(chatUsersDataListener);
        setOffline();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setOnline();
    }
}
