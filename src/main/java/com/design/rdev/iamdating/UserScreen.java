package com.design.rdev.iamdating;

import android.support.v7.app.AppCompatActivity;

public class UserScreen extends AppCompatActivity {
}
