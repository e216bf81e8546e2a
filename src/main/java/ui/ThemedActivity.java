package ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's own full-screen activities (MainActivity, SendSmsActivity): an AppCompat
 * activity that takes its theme from the manifest.
 */
public class ThemedActivity extends AppCompatActivity {
}
