/*
 * Shows a dialog that runs one WebAuthn command on whichever security key connects, then reports
 * the credential through the callback that matches the command type. newInstance puts the command
 * and options into the arguments, and onCreate reads them back. Between onStart and onStop the
 * dialog is registered with SecurityKeyManager. Key events and worker results are all posted to
 * the main thread, which is the only place the busy flag and the current key are touched. Key I/O
 * runs on one shared worker thread. A missing PIN, a wrong PIN or a lost connection returns the
 * dialog to PIN entry or waiting, and none of them close it.
 */
package de.dranonor.hw.fido2.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import de.dranonor.hw.R;
import de.dranonor.hw.SecurityKeyManager;
import de.dranonor.hw.fido2.PublicKeyCredential;
import de.dranonor.hw.fido2.PublicKeyCredentialCreate;
import de.dranonor.hw.fido2.PublicKeyCredentialGet;
import de.dranonor.hw.fido2.internal.ctap2.Ctap2Authenticator;
import de.dranonor.hw.fido2.internal.ctap2.Ctap2Client;
import de.dranonor.hw.fido2.internal.ctap2.Ctap2Exception;
import de.dranonor.hw.fido2.internal.ctap2.CtapErrorResponse;
import de.dranonor.hw.fido2.internal.webauthn.WebauthnCommand;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a WebAuthn command (create or get) on a security key: waits until a key is connected
 * through {@link SecurityKeyManager}, asks for its PIN when it has one, and hands the resulting
 * credential to the callback. Cancelling closes the dialog without a result.
 */
public class WebauthnDialogFragment extends DialogFragment implements SecurityKeyManager.SecurityKeyListener {
    /**
     * Also the fragment tag that show(FragmentManager) uses.
     */
    private static final String TAG = "WebauthnDialogFragment";
    /**
     * newInstance stores the command and the options under these two keys, and onCreate reads them
     * back from the same keys.
     */
    private static final String ARG_WEBAUTHN_COMMAND = "de.dranonor.hw.fido2.ui.WEBAUTHN_COMMAND";
    private static final String ARG_WEBAUTHN_OPTIONS = "de.dranonor.hw.fido2.ui.WEBAUTHN_OPTIONS";

    /**
     * Shared by every dialog instance, so key commands run one at a time in the order they were
     * queued, even across dialogs. The thread is a daemon, so it never keeps the process from
     * exiting.
     */
    private static final ExecutorService KEY_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "hw-security-key");
        thread.setDaemon(true);
        return thread;
    });

    public interface OnMakeCredentialCallback {
        void onMakeCredentialResponse(PublicKeyCredential publicKeyCredential);
    }

    public interface OnGetAssertionCallback {
        void onGetAssertionResponse(PublicKeyCredential publicKeyCredential);
    }

    /**
     * Moves key events and worker results onto the main thread, where all the view and state
     * fields below are read and written.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The callbacks live in plain fields, not in the arguments. A fragment recreated by the system
     * therefore has none until they are set again.
     */
    private OnMakeCredentialCallback onMakeCredentialCallback;
    private OnGetAssertionCallback onGetAssertionCallback;
    private WebauthnCommand command;
    private WebauthnDialogOptions options;

    private TextView statusText;
    private EditText pinInput;
    private GridLayout pinPad;
    private Button okButton;

    /**
     * The key this dialog works with. It is null until a key connects, and connectionLost sets it
     * back to null.
     */
    private Ctap2Authenticator key;
    /**
     * Set by run() and cleared only when that run's result reaches onMain. While it is set, new
     * connections and PIN submits are ignored.
     */
    private boolean busy;

    /**
     * Use this rather than the constructor. onCreate calls requireArguments and dereferences the
     * options, so a fragment without these arguments fails there.
     */
    public static WebauthnDialogFragment newInstance(WebauthnCommand command, WebauthnDialogOptions options) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(ARG_WEBAUTHN_COMMAND, command);
        arguments.putParcelable(ARG_WEBAUTHN_OPTIONS, options);
        WebauthnDialogFragment fragment = new WebauthnDialogFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public void setOnMakeCredentialCallback(OnMakeCredentialCallback onMakeCredentialCallback) {
        this.onMakeCredentialCallback = onMakeCredentialCallback;
    }

    public void setOnGetAssertionCallback(OnGetAssertionCallback onGetAssertionCallback) {
        this.onGetAssertionCallback = onGetAssertionCallback;
    }

    public void show(FragmentManager fragmentManager) {
        show(fragmentManager, TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = requireArguments();
        command = arguments.getParcelable(ARG_WEBAUTHN_COMMAND);
        options = arguments.getParcelable(ARG_WEBAUTHN_OPTIONS);
        // A theme of 0 means none was chosen, so the library's own dialog style is used instead.
        int theme = options.getTheme() != 0 ? options.getTheme() : R.style.HwSecurity_Dialog;
        setStyle(STYLE_NORMAL, theme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and screen captures. The null check
        // covers a dialog that has no window yet.
        if (options.getPreventScreenshots() && dialog.getWindow() != null) {
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hw_webauthn_dialog, container, false);
        TextView title = view.findViewById(R.id.hw_webauthn_title);
        title.setText(options.getTitle());
        // A null title hides the view, so the dialog shows no empty gap.
        title.setVisibility(options.getTitle() != null ? View.VISIBLE : View.GONE);
        statusText = view.findViewById(R.id.hw_webauthn_status);
        statusText.setText(R.string.hw_webauthn_waiting);
        pinInput = view.findViewById(R.id.hw_webauthn_pin);
        if (!options.getAllowKeyboard()) {
            // The PIN is entered on the pad only.
            pinInput.setKeyListener(null);
            // Removing the key listener alone would still let the field take focus and raise the
            // soft keyboard, so focus and soft input are turned off as well.
            pinInput.setFocusable(false);
            pinInput.setShowSoftInputOnFocus(false);
        }
        pinPad = view.findViewById(R.id.hw_webauthn_pin_pad);
        buildPinPad();
        okButton = view.findViewById(R.id.hw_webauthn_ok);
        okButton.setOnClickListener(v -> submitPin());
        // dismissAllowingStateLoss lets Cancel close the dialog even after the state has been
        // saved, where a plain dismiss would throw.
        view.<Button>findViewById(R.id.hw_webauthn_cancel).setOnClickListener(v -> dismissAllowingStateLoss());
        return view;
    }

    /**
     * Adds the ten digit buttons and one delete button to the grid. With scrambling on, only the
     * digit order is shuffled with SecureRandom, so delete always stays the tenth view.
     */
    private void buildPinPad() {
        List<String> digits = new ArrayList<>(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "0"));
        if (options.getScramblePinLayout()) {
            Collections.shuffle(digits, new SecureRandom());
        }
        for (int i = 0; i < digits.size(); i++) {
            // Delete is inserted before the tenth digit. Without shuffling, the views read 1 to 9,
            // then delete, then 0.
            if (i == 9) {
                Button delete = new Button(requireContext());
                delete.setText(R.string.hw_webauthn_delete);
                delete.setOnClickListener(v -> {
                    CharSequence pin = pinInput.getText();
                    // An empty field is left alone, which avoids calling subSequence with an end
                    // of -1.
                    if (pin.length() > 0) {
                        pinInput.setText(pin.subSequence(0, pin.length() - 1));
                    }
                });
                pinPad.addView(delete);
            }
            String digit = digits.get(i);
            Button button = new Button(requireContext());
            button.setText(digit);
            button.setTag(digit);
            // Each click appends its digit, so the field builds up the PIN one digit at a time.
            button.setOnClickListener(v -> pinInput.append(digit));
            pinPad.addView(button);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with removeListener in onStop, so the manager holds no reference to a stopped
        // dialog.
        SecurityKeyManager.getInstance().addListener(this);
    }

    @Override
    public void onStop() {
        SecurityKeyManager.getInstance().removeListener(this);
        super.onStop();
    }

    @Override
    public void onSecurityKeyConnected(Ctap2Authenticator connectedKey) {
        // Posting moves the event to the main thread. isAdded skips a dialog that was dismissed
        // before the post ran, and busy stops a second key from replacing one in the middle of a
        // command.
        mainHandler.post(() -> {
            if (!isAdded() || busy) {
                return;
            }
            // A new key also replaces an idle key that is waiting for its PIN. The run then starts
            // over without a PIN.
            key = connectedKey;
            run(null);
        });
    }

    @Override
    public void onSecurityKeyDisconnected(Ctap2Authenticator disconnectedKey) {
        mainHandler.post(() -> {
            // A disconnect of any key other than the current one changes nothing.
            if (!isAdded() || key != disconnectedKey) {
                return;
            }
            connectionLost();
        });
    }

    private void submitPin() {
        String pin = pinInput.getText().toString();
        // With empty input, no key or a run in progress, OK does nothing and the typed PIN stays
        // in the field.
        if (pin.isEmpty() || key == null || busy) {
            return;
        }
        // The field is cleared before the run starts, so the PIN does not stay in the view while
        // the key works.
        pinInput.setText("");
        run(pin);
    }

    /**
     * Runs the command on the key off the main thread. Without a PIN, a key that has one first
     * asks for it.
     */
    private void run(String pin) {
        // busy is set before the work is queued and only onMain clears it. Every path of the task
        // below must end in onMain, or the dialog stays busy.
        busy = true;
        showPinEntry(false);
        statusText.setText(R.string.hw_webauthn_working);
        // The client is created here on the main thread and bound to the key current at this
        // moment. A later change of key does not redirect this run, and the I/O handler compares
        // against client.authenticator() for that reason.
        Ctap2Client client = new Ctap2Client(key);
        KEY_EXECUTOR.execute(() -> {
            try {
                // isPinSet also talks to the key, so its failures land in the same catch blocks.
                // When it reports a PIN, this run ends, and submitPin later starts a new run with
                // the PIN.
                if (pin == null && client.isPinSet()) {
                    onMain(() -> askForPin(getString(R.string.hw_webauthn_enter_pin)));
                    return;
                }
                // Any command that is not a create is cast to PublicKeyCredentialGet. Another
                // WebauthnCommand type fails that cast and ends in the RuntimeException handler.
                PublicKeyCredential result = command instanceof PublicKeyCredentialCreate
                        ? client.makeCredential((PublicKeyCredentialCreate) command, pin)
                        : client.getAssertion((PublicKeyCredentialGet) command, pin);
                onMain(() -> deliver(result));
            } catch (Ctap2Exception e) {
                // A key error keeps the key. showError decides whether to ask for the PIN again or
                // only to show a message.
                onMain(() -> showError(e));
            } catch (IOException e) {
                onMain(() -> {
                    // The key is forgotten only if it is still the current one, because a newer
                    // key may already have replaced it.
                    if (key == client.authenticator()) {
                        connectionLost();
                    }
                    // The failed key is dropped from the manager even when it is no longer the
                    // dialog's key.
                    SecurityKeyManager.getInstance().disconnect(client.authenticator());
                    // Another key may have come while this one was in use.
                    Ctap2Authenticator next = SecurityKeyManager.getInstance().getConnectedKey();
                    // onMain has already cleared busy, so this nested run can set it again and
                    // start at once.
                    if (next != null) {
                        key = next;
                        run(null);
                    }
                });
            } catch (RuntimeException e) {
                // Other runtime failures show the generic error with CTAP1_ERR_OTHER as the code.
                // The key stays set and PIN entry stays hidden, so the dialog waits for another
                // key connection or for Cancel.
                onMain(() -> statusText.setText(getString(R.string.hw_webauthn_error, CtapErrorResponse.CTAP1_ERR_OTHER)));
            }
        });
    }

    /**
     * busy is cleared before the isAdded check, so the flag is released even when the action is
     * skipped. It must also be cleared before the action runs, because the action may call run,
     * which sets it again.
     */
    private void onMain(Runnable action) {
        mainHandler.post(() -> {
            busy = false;
            if (isAdded()) {
                action.run();
            }
        });
    }

    private void deliver(PublicKeyCredential result) {
        // The dialog is dismissed before the callback runs. The command type picks the callback,
        // and an unset callback drops the result.
        dismissAllowingStateLoss();
        if (command instanceof PublicKeyCredentialCreate) {
            if (onMakeCredentialCallback != null) {
                onMakeCredentialCallback.onMakeCredentialResponse(result);
            }
        } else if (onGetAssertionCallback != null) {
            onGetAssertionCallback.onGetAssertionResponse(result);
        }
    }

    private void showError(Ctap2Exception e) {
        // Maps the key's error code. An invalid PIN reopens entry with pinRetries() filled into
        // the message, and a required PIN reopens entry with the plain prompt. A blocked PIN or
        // missing credentials show fixed text with entry hidden, and any other code is shown as a
        // number.
        switch (e.errorCode()) {
            case CtapErrorResponse.CTAP2_ERR_PIN_INVALID:
                askForPin(getString(R.string.hw_webauthn_wrong_pin, e.pinRetries()));
                break;
            case CtapErrorResponse.CTAP2_ERR_PIN_REQUIRED:
                askForPin(getString(R.string.hw_webauthn_enter_pin));
                break;
            case CtapErrorResponse.CTAP2_ERR_PIN_BLOCKED:
                statusText.setText(R.string.hw_webauthn_pin_blocked);
                break;
            case CtapErrorResponse.CTAP2_ERR_NO_CREDENTIALS:
                statusText.setText(R.string.hw_webauthn_no_credentials);
                break;
            default:
                statusText.setText(getString(R.string.hw_webauthn_error, e.errorCode()));
        }
    }

    /**
     * Setting key to null makes submitPin do nothing until onSecurityKeyConnected supplies a new
     * key.
     */
    private void connectionLost() {
        key = null;
        showPinEntry(false);
        statusText.setText(R.string.hw_webauthn_connection_lost);
    }

    private void askForPin(String message) {
        statusText.setText(message);
        showPinEntry(true);
    }

    /**
     * The field, the pad and the OK button are always shown or hidden together.
     */
    private void showPinEntry(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        pinInput.setVisibility(visibility);
        pinPad.setVisibility(visibility);
        okButton.setVisibility(visibility);
    }
}
