package com.dranotec.vkpromo;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The screen that the sign-in opens.
 */
public class MainActivity extends AppCompatActivity {
}
