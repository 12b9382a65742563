// Stand-in for the lock-pattern library's LockPatternActivity, which is not on Maven Central; written
// from this app's callers (SimpleAuthMenuActivity creates a pattern, VerifyActivity compares one).
package group.pals.android.lib.ui.lockpattern;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Pattern screen: nine cells in a 3x3 grid, tapped in order, then OK or cancel.
 *
 * <p>The pattern is the string of tapped cell numbers (0..8, row by row); EXTRA_PATTERN carries its
 * SHA-1 as 40 hex chars (char[]). ACTION_CREATE_PATTERN needs at least 4 cells, saves the pattern
 * in this screen's own preferences (the library's auto-save: the callers compare without passing it
 * back) and answers RESULT_OK with EXTRA_PATTERN. ACTION_COMPARE_PATTERN checks the entry against
 * EXTRA_PATTERN when given, else against the saved pattern: RESULT_OK on a match, RESULT_FAILED
 * (RESULT_FIRST_USER + 2) after 5 wrong tries or with no pattern to compare. Cancel or back answers
 * RESULT_CANCELED.
 */
public class LockPatternActivity extends Activity {

    public static final String ACTION_CREATE_PATTERN = LockPatternActivity.class.getName() + ".create_pattern";
    public static final String ACTION_COMPARE_PATTERN = LockPatternActivity.class.getName() + ".compare_pattern";
    public static final String EXTRA_PATTERN = LockPatternActivity.class.getName() + ".pattern";

    private static final int RESULT_FAILED = RESULT_FIRST_USER + 2;
    private static final int MIN_CELLS = 4;
    private static final int MAX_RETRIES = 5;
    private static final String PREFS = "group.pals.android.lib.ui.lockpattern";
    private static final String KEY_PATTERN = "pattern";

    private final StringBuilder pattern = new StringBuilder();
    private final Button[] cells = new Button[9];
    private TextView message;
    private boolean creating;
    private char[] expected;
    private int retries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        creating = ACTION_CREATE_PATTERN.equals(getIntent().getAction());
        if (!creating) {
            expected = getIntent().getCharArrayExtra(EXTRA_PATTERN);
            if (expected == null) {
                String saved = getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PATTERN, null);
                if (saved == null) {
                    setResult(RESULT_FAILED);
                    finish();
                    return;
                }
                expected = saved.toCharArray();
            }
        }

        // The library draws its pattern on a grid view that is swiped across. This stub builds
        // nine plain buttons tagged cell0..cell8 that are tapped one at a time, and it disables
        // each tapped cell so it cannot repeat.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 32, 32, 32);

        message = new TextView(this);
        message.setTag("message");
        message.setText(creating ? "Draw a pattern (at least " + MIN_CELLS + " cells)" : "Draw your pattern");
        root.addView(message);

        for (int row = 0; row < 3; row++) {
            LinearLayout line = new LinearLayout(this);
            line.setOrientation(LinearLayout.HORIZONTAL);
            for (int col = 0; col < 3; col++) {
                final int index = row * 3 + col;
                Button cell = new Button(this);
                cell.setTag("cell" + index);
                cell.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addCell(index);
                    }
                });
                cells[index] = cell;
                line.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            }
            root.addView(line);
        }

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancel = new Button(this);
        cancel.setTag("cancel");
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        Button ok = new Button(this);
        ok.setTag("ok");
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(ok, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);

        setContentView(root);
    }

    private void addCell(int index) {
        pattern.append(index);
        cells[index].setText(String.valueOf(pattern.length()));
        cells[index].setEnabled(false);
    }

    private void clear() {
        pattern.setLength(0);
        for (Button cell : cells) {
            cell.setText("");
            cell.setEnabled(true);
        }
    }

    private void done() {
        if (creating) {
            if (pattern.length() < MIN_CELLS) {
                message.setText("Connect at least " + MIN_CELLS + " cells");
                clear();
                return;
            }
            // The library's create mode asks for the pattern twice, drawn and then confirmed,
            // before answering. This stub accepts a single entry.
            String hash = sha1Hex(pattern.toString());
            getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_PATTERN, hash).commit();
            Intent data = new Intent();
            data.putExtra(EXTRA_PATTERN, hash.toCharArray());
            setResult(RESULT_OK, data);
            finish();
        } else if (Arrays.equals(sha1Hex(pattern.toString()).toCharArray(), expected)) {
            setResult(RESULT_OK);
            finish();
        } else {
            retries++;
            if (retries >= MAX_RETRIES) {
                setResult(RESULT_FAILED);
                finish();
            } else {
                message.setText("Wrong pattern, " + (MAX_RETRIES - retries) + " tries left");
                clear();
            }
        }
    }

    private static String sha1Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0x0f, 16)).append(Character.forDigit(b & 0x0f, 16));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
