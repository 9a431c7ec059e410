/*
 * Hosts the whole user interface in one activity that also acts as the Navigator for the flow.
 * show keeps one current screen, a stack of earlier ones and at most one overlay; these three are
 * shared between threads and guarded by this object's monitor. render always rebuilds every view
 * on the UI thread from those objects, and typed text is written back into the Screen so the flow
 * can read it. Lifecycle callbacks forward to the flow manager, and onResume hands intent extras
 * and link data to their handlers once per intent.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * The application's one activity. It is the navigator: each screen is built as views whose ids
 * come from ViewIdMapper, with an overlay (dialog, error, wait) above the current screen. A
 * command goes to FlowManager.handleAction, a dialog button to handleEvent, Back to finish.
 */
public class MainActivity extends Activity implements Navigator {
    /**
     * Cleared and refilled by every render; it sits inside the scroll view set as content.
     */
    private LinearLayout root;
    private FlowManager flow;
    /**
     * current and overlay are written under the monitor from any thread and read by render on the
     * UI thread.
     */
    private Screen current;
    private Screen overlay;
    /**
     * Screens replaced by show; continueNavigation pops the newest one.
     */
    private final Vector history = new Vector();
    /**
     * Keeps onResume from handling the same intent twice; onNewIntent clears it for the next
     * intent.
     */
    private boolean intentHandled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppContext.init(getFilesDir());
        flow = new AppFlowManager(this);
        new AppGeolocationManager(this);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);
    }

    /**
     * Starts a session on the start screen, then follows the intent's link and IVR extras once.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, before any intent data are handled.
        flow.onStart();
        if (!intentHandled) {
            intentHandled = true;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                Hashtable parameters = new Hashtable();
                for (Iterator keys = extras.keySet().iterator(); keys.hasNext();) {
                    String key = (String) keys.next();
                    // Null extras are skipped because Hashtable rejects null values.
                    if (extras.get(key) != null) {
                        // String.valueOf turns numbers and booleans into text, so the IVR handler
                        // only sees strings.
                        parameters.put(key, String.valueOf(extras.get(key)));
                    }
                }
                IvrPostdHandler.handleIvrParams(parameters);
            }
            if (getIntent().getData() != null) {
                ActivationLinkHandler.handleLink(getIntent().getData().toString());
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the onResume that follows see the new intent rather than the first one.
        setIntent(intent);
        intentHandled = false;
    }

    @Override
    protected void onPause() {
        // The flow is suspended before the activity itself pauses.
        flow.suspend();
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back goes to the flow instead of the default finish; goBack is where the activity
        // actually finishes.
        flow.finish();
    }

    @Override
    public void onUserInteraction() {
        // Every touch or key press calls the static FlowManager.reset.
        FlowManager.reset();
    }

    /**
     * Opens a link or dials a number in another app.
     */
    final void open(final Intent intent) {
        // Posted to the UI thread so flow code on worker threads may call it.
        runOnUiThread(new Runnable() {
            public void run() {
                startActivity(intent);
            }
        });
    }

    /**
     * Forgets the screens of the session that ended.
     */
    final synchronized void endSession() {
        history.removeAllElements();
        overlay = null;
    }

    public void show(Screen screen) {
        synchronized (this) {
            // A new overlay replaces the old one without history. A new base screen pushes the old
            // one, unless the same screen is shown again, and drops any overlay.
            if (screen.isOverlay()) {
                overlay = screen;
            } else {
                if (current != null && current != screen) {
                    history.addElement(current);
                }
                current = screen;
                overlay = null;
            }
        }
        // Called outside the lock; render posts itself to the UI thread when needed.
        render();
        expire(screen);
    }

    /**
     * Sends command 29, as a tap would, when the OTP's remaining time on a result screen runs out
     * while that screen is still shown.
     */
    private void expire(final Screen screen) {
        Vector labels = screen.getLabels();
        for (int i = 0; i < labels.size(); i++) {
            // Labels are {key, text} pairs. The delay is the flow's remaining seconds times 1000,
            // so 12 s left fires after 12000 ms. The check at run time ignores a screen that was
            // replaced in the meantime.
            if ("ResultRemainingTime".equals(((String[]) labels.elementAt(i))[0])) {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public void run() {
                        if (current == screen) {
                            click(screen, 29);
                        }
                    }
                }, flow.getRemainingTime() * 1000);
            }
        }
    }

    public synchronized int getScreenId() {
        // Reads only the base screen, so an open overlay does not change the id the flow sees.
        return current == null ? -1 : current.getId();
    }

    public synchronized String getFieldValue(int field) {
        // Gives "" when no screen is shown, so callers need not check for null.
        return current == null ? "" : current.getFieldValue(field);
    }

    public void goBack() {
        runOnUiThread(new Runnable() {
            public void run() {
                finish();
            }
        });
    }

    /**
     * Shows the start screen (0) or the warning screen (35), whose only way out is Back.
     */
    public void navigateTo(int id) {
        Screen screen = Utils.screen(id);
        if (id == 0) {
            // The start screen gets command 18; the warning screen gets only its two labels.
            Utils.command(screen, 18);
        } else {
            StringResources strings = AppContext.getInstance().getStrings();
            screen.addLabel("WarningMessage", strings.getLabel("WarningMessage").getText());
            screen.addLabel("PressOkMessage", strings.getLabel("PressOkMessage").getText());
        }
        show(screen);
    }

    public void reload() {
        render();
    }

    public void continueNavigation() {
        Screen previous = null;
        synchronized (this) {
            // Popping restores the previous screen; with an empty history the start screen 0 is
            // shown instead.
            overlay = null;
            if (!history.isEmpty()) {
                previous = (Screen) history.lastElement();
                history.removeElementAt(history.size() - 1);
                current = previous;
            }
        }
        if (previous == null) {
            navigateTo(0);
        } else {
            render();
        }
    }

    private void render() {
        // When called off the main thread, it reposts itself and returns, because views may only
        // change on the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    render();
                }
            });
            return;
        }
        Screen base;
        Screen top;
        // Both are read in one locked step so the overlay and base that are drawn belong together.
        synchronized (this) {
            base = current;
            top = overlay;
        }
        root.removeAllViews();
        // In the vertical layout the overlay is placed above the base screen.
        if (top != null) {
            root.addView(build(top));
        }
        if (base != null) {
            root.addView(build(base));
        }
    }

    private View build(final Screen screen) {
        LinearLayout view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        ViewIdMapper.setViewId(view, screen.getId());
        if (screen.getTitle() != null) {
            TextView title = new TextView(this);
            title.setText(screen.getTitle());
            title.setTextSize(20);
            view.addView(title);
        }
        if (screen.getText() != null) {
            TextView text = new TextView(this);
            text.setText(screen.getText());
            ViewIdMapper.setErrorId(text, screen.getErrorCode());
            view.addView(text);
        }
        Vector labels = screen.getLabels();
        for (int i = 0; i < labels.size(); i++) {
            String[] label = (String[]) labels.elementAt(i);
            TextView line = new TextView(this);
            line.setText(label[1]);
            ViewIdMapper.setLabelId(line, label[0]);
            view.addView(line);
        }
        for (Iterator fields = screen.getFieldTitles().entrySet().iterator(); fields.hasNext();) {
            Map.Entry field = (Map.Entry) fields.next();
            final int code = ((Integer) field.getKey()).intValue();
            TextView title = new TextView(this);
            title.setText((String) field.getValue());
            ViewIdMapper.setTitleFieldId(title, code);
            EditText input = new EditText(this);
            // Rebuilt inputs take their text from the Screen, so typed values survive each render.
            input.setText(screen.getFieldValue(code));
            // Codes up to 2, 5 and 14 are masked as password input.
            if (code <= 2 || code == 5 || code == 14) {
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            }
            ViewIdMapper.setFieldId(input, code);
            input.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                public void afterTextChanged(Editable s) {
                    // Each edit is copied into the Screen, where getFieldValue reads it.
                    screen.setFieldValue(code, s.toString());
                }
            });
            view.addView(title);
            view.addView(input);
        }
        for (Iterator commands = screen.getCommands().entrySet().iterator(); commands.hasNext();) {
            Map.Entry command = (Map.Entry) commands.next();
            final int code = ((Integer) command.getKey()).intValue();
            Button button = new Button(this);
            button.setText((String) command.getValue());
            ViewIdMapper.setCommandId(button, code);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    click(screen, code);
                }
            });
            view.addView(button);
        }
        return view;
    }

    /**
     * A command of the screen goes to the flow. A command of an overlay closes it; a dialog's
     * button then sends its event.
     */
    private void click(Screen screen, int code) {
        if (screen.isOverlay()) {
            synchronized (this) {
                // Cleared only if still the same, so a newer overlay shown in the meantime stays.
                if (overlay == screen) {
                    overlay = null;
                }
            }
            render();
            // Dialog sets sendsEvents, while ErrorScreen leaves it unset, so an error's OK button
            // only closes the overlay.
            if (screen.sendsEvents()) {
                flow.handleEvent(code);
            }
        } else {
            flow.handleAction(code);
        }
    }
}
