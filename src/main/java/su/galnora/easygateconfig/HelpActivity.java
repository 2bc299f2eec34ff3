/*
 * Shows the static help layout and keeps no state beyond the standard activity lifecycle.
 */
package su.galnora.easygateconfig;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class HelpActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
    }
}
