package com.zalvedor.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens: an AppCompat activity, so the support fragment manager and action
 * bar are there.
 */
public class BaseActivity extends AppCompatActivity {
}
