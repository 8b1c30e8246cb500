/*
 * Runs the last registration screen. It shows the name and phone number handed over by the first
 * step, fills in the email from a device account, and collects a password and an optional
 * invitation code. The seven values from the first step live in fields, are saved in
 * onSaveInstanceState and are read back in onCreate. On submit, a non-blank code is first checked
 * with the server, the form fields are then checked, and an EntradaRegistarUsuario is built. After
 * that, either the phone is validated and the user moves to the PIN screen, or a number read from
 * the SIM is registered directly and the user moves to the welcome screen. While a server call
 * runs, one shared Snackbar is shown and the submit button is disabled.
 */
package com.alretix.gui.fragment;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.alretix.core.Logic;
import com.alretix.core.LogicAlreTix;
import com.alretix.core.model.beans.entradas.EntradaInisionSesion;
import com.alretix.core.model.beans.entradas.EntradaRegistarUsuario;
import com.alretix.core.model.beans.salidas.SalidaPin;
import com.alretix.gui.R;
import com.alretix.gui.utility.Navigator;
import com.alretix.util.Checker;
import com.alretix.util.Sha256Kt;

import es.dmoral.toasty.Toasty;

public class RegistroFinalFragment extends Fragment {

    private static final String TAG = "RegistroFinal";
    /**
     * Values handed over by the first step. idPrefijo is the dialing prefix without a leading "+",
     * and telefono is the number, normally without that prefix.
     */
    private String nombre;
    private String telefono;
    private String idioma;
    private String idPais;
    private String zonaHoraria;
    private String idPrefijo;
    // Si el numero se obtuvo de la SIM, se registra directamente sin validar por PIN
    private boolean isOmitirValidacion;

    private AppCompatTextView tvNombre;
    private AppCompatTextView tvTelefono;
    private AppCompatEditText etCorreo;
    private AppCompatEditText etContrasena;
    private AppCompatEditText etCodInvitacion;
    private AppCompatButton tvRecuperar;
    private FloatingActionButton fabRegistrar;
    /**
     * Built in _registrarUsuario and then read by the asynchronous callbacks and by the SIM
     * registration, so it must exist before any of them runs.
     */
    private EntradaRegistarUsuario entrada;
    /**
     * Stays an empty string when no code was entered, and is passed on unchanged to the PIN screen
     * or the welcome screen.
     */
    private String codigoInvitacion;

    private LogicAlreTix logic;
    /**
     * Holds a Snackbar only while a loading message is on screen, and is null otherwise.
     */
    private Snackbar indicatorSnack = null;

    public RegistroFinalFragment() {
        // Required empty public constructor
    }

    /**
     * The values are set straight into the fields rather than an arguments Bundle, so after
     * recreation they come back only through onSaveInstanceState.
     */
    public static RegistroFinalFragment createInstance(String telefono, String nombre, String idioma, String idPais, String zonaHoraria,
                                                       String idPrefijo, boolean isOmitirValidacion) {
        RegistroFinalFragment fragment = new RegistroFinalFragment();
        fragment.setData(telefono, nombre, idioma, idPais, zonaHoraria, idPrefijo, isOmitirValidacion);
        return fragment;
    }

    public void setData(String telefono, String nombre, String idioma, String idPais, String zonaHoraria, String idPrefijo, boolean isOmitirValidacion) {
        this.telefono = telefono;
        this.nombre = nombre;
        this.idioma = idioma;
        this.idPais = idPais;
        this.zonaHoraria = zonaHoraria;
        this.idPrefijo = idPrefijo;
        this.isOmitirValidacion = isOmitirValidacion;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here so that the click handlers and the server callbacks can use it once the
        // view exists.
        logic = Logic.get(requireContext());
        // Restores the first step's data after recreation. The keys must match those written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            setData(savedInstanceState.getString("telefono"), savedInstanceState.getString("nombre"),
                    savedInstanceState.getString("idioma"), savedInstanceState.getString("idPais"),
                    savedInstanceState.getString("zonaHoraria"), savedInstanceState.getString("idPrefijo"),
                    savedInstanceState.getBoolean("isOmitirValidacion"));
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("telefono", telefono);
        outState.putString("nombre", nombre);
        outState.putString("idioma", idioma);
        outState.putString("idPais", idPais);
        outState.putString("zonaHoraria", zonaHoraria);
        outState.putString("idPrefijo", idPrefijo);
        outState.putBoolean("isOmitirValidacion", isOmitirValidacion);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_registro_final, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        tvNombre = view.findViewById(R.id.tv_registro_dos_nombre);
        tvNombre.setText(nombre);

        tvTelefono = view.findViewById(R.id.tv_registro_dos_telefono);
        // Shows the number with its prefix. For example, prefix "51" and number "987654321"
        // display as "+51987654321".
        tvTelefono.setText(filtrarNumeroSiTienePrefijo(idPrefijo, telefono));

        etCorreo = view.findViewById(R.id.et_registro_dos_email);
        String correoCuenta = readAccountEmail();
        etCorreo.setText(correoCuenta);

        etContrasena = view.findViewById(R.id.et_registro_dos_contrasena);
        etCodInvitacion = view.findViewById(R.id.et_registro_codigo_invitacion);

        tvRecuperar = view.findViewById(R.id.tv_restore_password_2);
        tvRecuperar.setOnClickListener(v -> recuperarContrasena());

        fabRegistrar = view.findViewById(R.id.fab_registro_dos_registrar);
        fabRegistrar.setOnClickListener(v -> clickBtnRegistrar());
    }

    /**
     * Adds "+" and the prefix unless the number already starts with them, and returns "" for a
     * null number. For example, "+51987654321" with prefix "51" comes back unchanged.
     */
    private String filtrarNumeroSiTienePrefijo(String idPrefijo, String telefono) {
        if (telefono == null) return "";
        if (!telefono.startsWith("+" + idPrefijo))
            telefono = "+" + idPrefijo + telefono;
        return telefono;
    }

    /**
     * Does the reverse of filtrarNumeroSiTienePrefijo: "+51987654321" with prefix "51" becomes
     * "987654321", and a number without that prefix is returned as it is. telefono must not be
     * null, because startsWith is called on it.
     */
    private String limpiarNumeroSiTienePrefijo(String idPrefijo, String telefono) {
        idPrefijo = "+" + idPrefijo;
        if (telefono.startsWith(idPrefijo))
            telefono = telefono.substring(idPrefijo.length());
        return telefono;
    }

    /**
     * Returns the name of the first account whose type contains "google", "hotmail" or "gmail". It
     * returns "" when GET_ACCOUNTS is not granted, and null when the permission is granted but no
     * account matches.
     */
    public String readAccountEmail() {
        AccountManager manager = (AccountManager) getActivity().getSystemService(Context.ACCOUNT_SERVICE);
        Account[] list;
        String emails = null;

        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            list = manager.getAccounts();

            for (int i = 0; i < list.length; i++) {
                if (list[i].type.contains("google") || list[i].type.contains("hotmail") || list[i].type.contains("gmail")) {
                    String username = list[i].name;
                    emails = username;
                    break;
                }
            }

        } else
            emails = "";
        return emails;
    }

    /**
     * Offers three choices: email (positive button), SMS (negative button) and cancel. In both
     * send callbacks an empty string means success, and any other string is shown as the error
     * text.
     */
    private void recuperarContrasena() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.choose_generic)
                .setMessage(R.string.dialog_choose_recover_password_method)
                .setPositiveButton(R.string.action_email, (dialog, which) -> {
                    dialog.dismiss();
                    logic.sendPasswordByMail(getContext(), true, etCorreo.getText().toString().trim(), s -> {
                        if (s.isEmpty())
                            Toasty.success(getContext(), getString(R.string.message_send_success), Toast.LENGTH_SHORT).show();
                        else
                            Toasty.error(getContext(), s, Toast.LENGTH_SHORT).show();
                    });
                })
                .setNegativeButton(R.string.action_sms, (dialog, which) -> {
                    dialog.dismiss();
                    // The prefix is sent as its own argument, so it is stripped from the number
                    // here.
                    String tel = limpiarNumeroSiTienePrefijo(idPrefijo, telefono);
                    logic.sendPasswordBySMS(getContext(), idPrefijo, tel, s -> {
                        if (s.isEmpty())
                            Toasty.success(getContext(), getString(R.string.message_send_success), Toast.LENGTH_SHORT).show();
                        else
                            Toasty.error(getContext(), s, Toast.LENGTH_SHORT).show();
                    });
                })
                .setNeutralButton(R.string.action_cancel, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * A code made only of whitespace counts as no code. When the code has visible content, the raw
     * text is used, including any surrounding spaces.
     */
    private void clickBtnRegistrar() {
        String codigoInvitacionLocal = "";
        if (!etCodInvitacion.getText().toString().trim().isEmpty())
            codigoInvitacionLocal = etCodInvitacion.getText().toString();

        Log.i(TAG, "Codigo ingresado en edittext: " + codigoInvitacionLocal + "...");

        // Kept in the field so that later steps can pass it on to the next screen.
        codigoInvitacion = codigoInvitacionLocal;
        if (codigoInvitacion.equals(""))
            registrarUsuario();
        else
            verficarCodigoInvitacion(codigoInvitacion);
    }

    /**
     * Registration goes on only when the callback returns an empty string. Otherwise the returned
     * text is shown and the form stays open.
     */
    private void verficarCodigoInvitacion(String codigo) {
        showIndicatorLoading(true, getString(R.string.pdialog_message_verificando_codigo));
        logic.isInvitationCodeValid(codigo, s -> {
            showIndicatorLoading(false, "");
            if (s.isEmpty())
                registrarUsuario();
            else
                showError(s);

        });
    }

    /**
     * The checks run in this order: email not blank, password not blank, internet available. The
     * first one that fails shows its Snackbar, and no server call is made.
     */
    private void registrarUsuario() {
        if (etCorreo.getText().toString().trim().isEmpty()) {
            Snackbar.make(fabRegistrar, R.string.incorrect_email, Snackbar.LENGTH_SHORT).show();
        } else if (etContrasena.getText().toString().trim().equals("")) {
            Snackbar.make(fabRegistrar, R.string.msj_error_falta_clave, Snackbar.LENGTH_SHORT).show();
        } else if (!Checker.isInternetAvailable(getActivity())) {
            Snackbar.make(fabRegistrar, R.string.error_no_internet, Snackbar.LENGTH_SHORT).show();
        } else {
            _registrarUsuario();
        }
    }

    private void _registrarUsuario() {
        entrada = new EntradaRegistarUsuario();
        // Spaces in the password, name and phone are replaced with "%20", while the email is only
        // trimmed. For example, the name "Ana Ruiz" is stored as "Ana%20Ruiz".
        entrada.setClave(etContrasena.getText().toString().replace(" ", "%20"));
        entrada.setIdioma(idioma);
        entrada.setNombre(nombre.replace(" ", "%20"));
        entrada.setIdPais(idPais);
        String tel = limpiarNumeroSiTienePrefijo(idPrefijo, telefono);
        entrada.setTelefono(tel.replace(" ", "%20"));
        entrada.setZonaHoraria(zonaHoraria);
        entrada.setIdPrefijo(idPrefijo);
        entrada.setCorreo(etCorreo.getText().toString().trim());

        // A number typed by hand goes through phone validation and the PIN screen. A number taken
        // from the SIM goes to servicioValidarTelefonoRegistradoSIM instead.
        if (!isOmitirValidacion) {
            showIndicatorLoading(true, getString(R.string.msjrc_validando_telefono));
            logic.validateItyPhone(getContext(), entrada, parReg -> {
                showIndicatorLoading(false, "");
                if (parReg.first.isEmpty()) {
                    SalidaPin out = parReg.second;
                    int tipoMsj = -1;
                    // Maps the server result to a message type: "0" gives 0 (server error), "1"
                    // gives 2 (continue), "2" gives 1 (phone already registered). Any other value
                    // leaves -1, which reaches the default branch.
                    switch (out.getResultado()) {
                        case "0":
                            tipoMsj = 0;
                            break;
                        case "1":
                            tipoMsj = 2;
                            break;
                        case "2":
                            tipoMsj = 1;
                            break;
                    }

                    switch (tipoMsj) {
                        case 0:
                            showError(getString(R.string.msj_error_producido_servidor));
                            break;
                        case 1:
                            // Shows the password-recovery button, since the number is already
                            // registered.
                            tvRecuperar.setVisibility(View.VISIBLE);
                            showError(getString(R.string.msjrc_error_existe_telefono));
                            break;
                        case 2:
                            entrada.setValorPin(out);
                            // Puts back the password without the "%20" encoding. For example, "a
                            // b" was stored as "a%20b" and is reset to "a b" before the PIN screen
                            // receives it.
                            entrada.setClave(etContrasena.getText().toString());
                            // The callback can arrive after the fragment has been detached. In
                            // that case nothing is started.
                            if (getActivity() != null) {
                                Intent intent = Navigator.activityValidatePin(getContext())
                                        .setInputData(entrada, codigoInvitacion)
                                        .build();
                                getActivity().startActivity(intent);
                            }
                            break;
                        default:
                            showError(getString(R.string.error_unknow));
                    }

                } else
                    showError(parReg.first);
            });

        } else
            servicioValidarTelefonoRegistradoSIM();

    }

    /**
     * requireContext throws when the fragment is not attached. The exception is caught, so a late
     * callback shows nothing instead of crashing.
     */
    private void showError(String mensaje) {
        try {
            Toasty.error(requireContext(), mensaje, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    /**
     * Uses the same result mapping as _registrarUsuario, but result "1" registers the user
     * directly instead of opening the PIN screen.
     */
    private void servicioValidarTelefonoRegistradoSIM() {
        showIndicatorLoading(true, getString(R.string.pdialog_registro_usuario));
        logic.validateItyPhone(getContext(), entrada, parReg -> {
            showIndicatorLoading(false, "");
            if (parReg.first.isEmpty()) {
                SalidaPin out = parReg.second;
                int tipoMsj = -1;
                switch (out.getResultado()) {
                    case "0":
                        tipoMsj = 0;
                        break;
                    case "1":
                        tipoMsj = 2;
                        break;
                    case "2":
                        tipoMsj = 1;
                        break;
                }

                switch (tipoMsj) {
                    case 0:
                        showError(getString(R.string.msj_error_producido_servidor));
                        break;
                    case 1:
                        tvRecuperar.setVisibility(View.VISIBLE);
                        showError(getString(R.string.msjrc_error_existe_telefono));
                        break;
                    case 2:
                        _registrarUsuarioConNumeroSIM();
                        break;
                    default:
                        showError(getString(R.string.error_unknow));
                }

            } else
                showError(parReg.first);
        });
    }

    private void _registrarUsuarioConNumeroSIM() {
        // Sends the SHA-256 of the raw password together with values taken from entrada; the name
        // and phone in entrada are already "%20"-encoded.
        logic.registerUserIty(getContext(), entrada.getIdPais(), entrada.getTelefono(), Sha256Kt.toSha256(etContrasena.getText().toString()),
                entrada.getIdioma(), entrada.getNombre(), entrada.apellidos, entrada.getZonaHoraria(),
                entrada.getCorreo(), "0000", out -> {
                    // indicatorSnack is already null here, because it was cleared when validation
                    // returned. So this call only enables the button again.
                    showIndicatorLoading(false, "");
                    if (!out.first.isEmpty()) {
                        Snackbar.make(fabRegistrar, out.first, Snackbar.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.message_user_created_success) + out.second, Toast.LENGTH_SHORT).show();
                        // The anexo returned by registration is stored in entrada and also becomes
                        // the login identifier for the welcome screen.
                        entrada.setAnexo(out.second);
                        EntradaInisionSesion entradaInicarSesion = new EntradaInisionSesion();
                        entradaInicarSesion.setIdIdioma(entrada.getIdioma());
                        entradaInicarSesion.setAnexo(out.second);
                        entradaInicarSesion.setClave(etContrasena.getText().toString());
                        procesoIniciarSesion(entradaInicarSesion);
                    }
                });
    }

    /**
     * Opens the welcome screen with the anexo, the raw password and the invitation code.
     * finishAffinity then closes this task's activities, so Back does not return to registration.
     */
    private void procesoIniciarSesion(final EntradaInisionSesion entradaInisionSesion) {
        if (getActivity() != null) {
            Intent intent = Navigator.activityWelcomeFromRegisterIntent(getActivity(), entradaInisionSesion.getAnexo(),
                    entradaInisionSesion.getClave(), codigoInvitacion);
            getActivity().startActivity(intent);
            getActivity().finishAffinity();
        }
    }

    /**
     * Disabling the button blocks a second submit while a call runs. Only one Snackbar is created,
     * so a second call with enable true keeps the message already shown.
     */
    private void showIndicatorLoading(boolean enable, String message) {
        if (enable) {
            fabRegistrar.setEnabled(false);
            if (indicatorSnack == null) {
                indicatorSnack = Snackbar.make(fabRegistrar, message, Snackbar.LENGTH_INDEFINITE);
                indicatorSnack.show();
            }
        } else {
            fabRegistrar.setEnabled(true);
            if (indicatorSnack != null) {
                indicatorSnack.dismiss();
                indicatorSnack = null;
            }
        }
    }

}
