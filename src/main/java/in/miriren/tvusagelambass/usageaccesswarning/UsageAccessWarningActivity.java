/*
 * Shows the usage-access warning layout and closes the screen when its acknowledgement button is
 * pressed.
 */
package in.miriren.tvusagelambass.usageaccesswarning;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

import in.miriren.tvusagelambass.R;

public final class UsageAccessWarningActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_usage_access_warning);

        final MaterialButton okButton = findViewById(R.id.i_understand_button);
        okButton.setOnClickListener((View view) -> {
            // Closing only returns to the screen beneath; the acknowledgement is not stored
            // anywhere.
            finish();
        });
    }
}
