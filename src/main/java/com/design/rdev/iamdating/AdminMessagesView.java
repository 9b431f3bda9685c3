/*
 * Inflates the admin messages layout as this activity's content and adds no other behaviour.
 */
package com.design.rdev.iamdating;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class AdminMessagesView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.admin_messages_view_layout);
    }

}
