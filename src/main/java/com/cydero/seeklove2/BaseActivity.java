/*
 * Gives every screen a pageName field, which each onCreate sets.
 */
package com.cydero.seeklove2;

import android.support.v7.app.AppCompatActivity;

/** The base of every screen. */
public class BaseActivity extends AppCompatActivity {
    protected String pageName;
}
