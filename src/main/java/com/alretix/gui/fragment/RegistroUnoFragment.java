/*
 * Runs the first registration step. It collects a phone number and a name, fills them in from the
 * SIM line number and a device account, sets the country, and requires the terms checkbox before
 * moving on. getSimCardNumber picks the mode: a SIM number whose country is found hides the
 * country picker, and otherwise setupAdapterPais picks a default country from the loaded list. The
 * country can also be set later by the picker. On continue, it replaces itself with
 * RegistroFinalFragment and passes the number, the country's ids and whether the SIM number was
 * kept unedited.
 */
package com.alretix.gui.fragment;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.alretix.core.Logic;
import com.alretix.core.LogicAlreTix;
import com.alretix.core.model.beans.BeanCountry;
import com.alretix.gui.R;
import com.alretix.gui.custom.dialog.SelectCountryFragment;
import com.alretix.util.AppUtil;
import com.alretix.util.Strings;

import java.util.List;
import java.util.Locale;

public class RegistroUnoFragment extends Fragment {

    private static final String TAG = "RegistroUno";
    private LinearLayout mLinearlnlyCombo;
    private AppCompatEditText etTelefono;
    private AppCompatEditText etNombre;
    private AppCompatCheckBox chkTerminos;
    private AppCompatTextView tvLeerCondiciones;
    private FloatingActionButton fabContinuar;

    private LogicAlreTix logic;

    /**
     * The value "1" selects the Spanish country descriptions, and any other value selects the
     * English ones.
     */
    private String idiomaSeleccionado;
    private List<BeanCountry> listaPaises;
    /**
     * Set by the SIM country lookup, by setupAdapterPais or by the picker. It is read when the
     * user continues.
     */
    private BeanCountry country;
    /**
     * isNumeroObtenidoPorSIM and temporalNumero are set in getSimCardNumber. temporalNumero holds
     * the cleaned SIM number, so it can be compared with the field's final text on continue.
     */
    private boolean isNumeroObtenidoPorSIM = false;
    private boolean isSimCardEnabled;
    private AppCompatTextView tvPrefijo;
    private String temporalNumero;

    private AppCompatButton selectCountryBtn;
    /**
     * Index in listaPaises of the selected country. It stays -1 until setupAdapterPais or the
     * picker sets it.
     */
    int _position = -1;

    public RegistroUnoFragment() {
        // Required empty public constructor
    }

    public static RegistroUnoFragment createInstance() {
        return new RegistroUnoFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_registro_uno, container, false);

        logic = Logic.get(getContext());

        idiomaSeleccionado = AppUtil.getLocalLanguage();

        mLinearlnlyCombo = view.findViewById(R.id.lnlyCombo);
        tvPrefijo = view.findViewById(R.id.tv_prefijo);
        etTelefono = view.findViewById(R.id.et_registro_telefono);
        etNombre = view.findViewById(R.id.et_registro_nombre);
        chkTerminos = view.findViewById(R.id.chk_terminos);
        tvLeerCondiciones = view.findViewById(R.id.tv_leer_condiciones);
        fabContinuar = view.findViewById(R.id.fab_registro_uno_go_to_registro_dos);
        selectCountryBtn = view.findViewById(R.id.btn_select_country);

        selectCountryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSelectCountryBottom();
            }
        });

        // Must be loaded before setActions, because setActions can reach setupAdapterPais, which
        // reads this list.
        listaPaises = logic.getCountryList(getActivity(), idiomaSeleccionado);
        setActions();

        return view;
    }

    private void setActions() {
        // Besides returning the number, getSimCardNumber chooses between automatic and manual
        // country mode, so the views must be bound before this call.
        etTelefono.setText(getSimCardNumber());
        etNombre.setText(readUserName());

        tvLeerCondiciones.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarTerminosCondiciones();
            }
        });

        fabContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToRegistroDosFragment();
            }
        });
    }

    private void mostrarTerminosCondiciones() {
        String url = getString(R.string.url_terms);
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    private void goToRegistroDosFragment() {
        if (etTelefono.getText().toString().trim().isEmpty() || etNombre.getText().toString().trim().isEmpty()) {
            Snackbar.make(fabContinuar, R.string.msj_error_datos_incompletos, Snackbar.LENGTH_SHORT).show();
        } else if (!chkTerminos.isChecked()){
            Snackbar.make(fabContinuar, R.string.msjrc_error_falta_aceptar_condiciones, Snackbar.LENGTH_SHORT).show();
        } else {
            String telefono = etTelefono.getText().toString();
            String nombre = etNombre.getText().toString();

            Log.i(TAG, "go to registro 2, isNumeroObtenidoPorSIM = " + String.valueOf(isNumeroObtenidoPorSIM));
            Log.i(TAG, country.toString());

            // Removes the bare prefix if the number starts with it. For example, with prefix "51",
            // "51987654321" becomes "987654321", while "+51987654321" is passed unchanged and the
            // final step strips "+51" later.
            RegistroFinalFragment fragment = RegistroFinalFragment
                    .createInstance(
                            (telefono.startsWith(country.getID_Prefijo()))
                                    ? telefono.substring(country.getID_Prefijo().length(), telefono.length())
                                    : telefono,
                            nombre,
                            idiomaSeleccionado,
                            country.getID_Pais(),
                            country.getID_Gtm(),
                            country.getID_Prefijo(),
                            isNumeroObtenidoPorSIM && telefono.equals(temporalNumero));

            // Adding the replacement to the back stack lets Back return to this step.
            FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.container_registro_andree, fragment)
                    .addToBackStack("null");
            // Shared-element and fade transitions exist only from API 21 on. The button is linked
            // to the next screen by a shared transition name.
            if (Build.VERSION.SDK_INT >= 21) {
                Transition transition = TransitionInflater.from(getActivity()).inflateTransition(android.R.transition.move);
                fragment.setSharedElementEnterTransition(transition);
                fragment.setSharedElementReturnTransition(transition);
                fragment.setEnterTransition(new Fade());
                fragment.setExitTransition(new Fade());

                fragmentTransaction.addSharedElement(fabContinuar, getString(R.string.transition_register_one_to_register_two));
            }
            fragmentTransaction.commit();
        }
    }

    /**
     * Uses the same account rule as the final step, then turns the account name into a display
     * name. The part before "@" is kept, and ".", "-" and "_" become spaces, so "ana.maria_p@x"
     * gives "ana maria p". It returns "" without GET_ACCOUNTS and null when no account matches.
     */
    public String readUserName() {
        AccountManager manager = (AccountManager) getActivity().getSystemService(Context.ACCOUNT_SERVICE);
        Account[] list;
        String name = null;

        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            list = manager.getAccounts();

            for (int i = 0; i < list.length; i++) {
                if (list[i].type.contains("google") || list[i].type.contains("hotmail") || list[i].type.contains("gmail")) {
                    name = list[i].name;

                    break;
                }
            }

            if (name != null) {
                int posa = name.indexOf("@");

                // Requiring posa > 0 means a name that begins with "@" is not cut down to an empty
                // string.
                if (posa > 0) {
                    name = name.substring(0, posa);
                }

                name = name.replace(".", " ");
                name = name.replace("-", " ");
                name = name.replace("_", " ");
            }
        } else
            name = "";

        return name;
    }

    //Numero de tarjeta SIM Card
    public String getSimCardNumber() {
        String phoneNumber = "";

        try {
            // getLine1Number may return null or an empty string, or throw, for example when the
            // phone permission is missing. Each of these leads to manual mode and an empty number.
            TelephonyManager telemamanger = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            phoneNumber = telemamanger.getLine1Number();

            isNumeroObtenidoPorSIM = phoneNumber != null && !phoneNumber.isEmpty();
            temporalNumero = (isNumeroObtenidoPorSIM) ? phoneNumber : "";
            if (!isNumeroObtenidoPorSIM)
                habilitarManual();
            else {
                // tiene sim.
                habilitarAutomatico(telemamanger);
            }
        } catch (Exception e) {
            habilitarManual();
            phoneNumber = "";
        }

        // Adds "+" when the number has none and then cleans it. temporalNumero is updated to this
        // final form so that it matches what the field shows.
        if (phoneNumber != null && phoneNumber.length() > 0) {
            if (!phoneNumber.contains("+")) {
                phoneNumber = "+" + phoneNumber;
                temporalNumero = phoneNumber;
            }
            phoneNumber = Strings.clearPhoneWrongCharacters(phoneNumber);
            temporalNumero = phoneNumber;
        } else
            phoneNumber = "";

        return phoneNumber;
    }

    /**
     * Hides the country picker and the prefix label, then looks up the country from the SIM's ISO
     * code. If no country matches, it switches to manual mode.
     */
    private void habilitarAutomatico(TelephonyManager telemamanger) {
        mLinearlnlyCombo.setVisibility(View.GONE);
        tvPrefijo.setVisibility(View.GONE);
        country = logic.getCountrybyMCC(getContext(), telemamanger.getSimCountryIso());
        if (country == null) {
            habilitarManual();
            return;
        }

        isSimCardEnabled = true;
    }

    private void habilitarManual() {
        tvPrefijo.setVisibility(View.VISIBLE);
        mLinearlnlyCombo.setVisibility(View.VISIBLE);
        isSimCardEnabled = false;
        setupAdapterPais();
    }

    /**
     * A choice from the picker is applied only in manual mode. It updates the button label, the
     * prefix label, country and _position.
     */
    private void openSelectCountryBottom() {
        new SelectCountryFragment()
                .countries(listaPaises)
                .language(idiomaSeleccionado)
                .selectedCountry(_position)
                .clickCallback(posCountry -> {
                    if (!isSimCardEnabled) {
                        _position = posCountry.first;
                        BeanCountry country = posCountry.second;
                        selectCountryBtn.setText(idiomaSeleccionado.equals("1")
                                ? country.getDescripcionES()
                                : country.getDescripcionEN());
                        this.country = country;
                        String prefijo = "+" + this.country.getID_Prefijo();
                        tvPrefijo.setText(prefijo);
                    }
                })
                .show(getActivity().getSupportFragmentManager(), "select_country");
    }

    /**
     * Picks the default country. If the list is empty, country and the labels are left unchanged.
     */
    public void setupAdapterPais() {
        _position = obtenerPaisUsuario(listaPaises, isSimCardEnabled);
        if (listaPaises.size() > 0) {
            this.country = listaPaises.get(_position);
            selectCountryBtn.setText(idiomaSeleccionado.equals("1")
                    ? this.country.getDescripcionES()
                    : this.country.getDescripcionEN());
            String prefijo = "+" + this.country.getID_Prefijo();
            tvPrefijo.setText(prefijo);
        }
    }

    /**
     * Uses the SIM country code in SIM mode and the network country code otherwise. When that code
     * is empty, it falls back to the locale's country. Codes are compared with getMCC ignoring
     * case, so "pe" matches "PE". When nothing matches, it returns 0, the first entry.
     */
    private int obtenerPaisUsuario(List<BeanCountry> listCountries, boolean isSimCard) {
        TelephonyManager telemamanger = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String codigoPais;
        if (isSimCard)
            codigoPais = telemamanger.getSimCountryIso();
        else
            codigoPais = telemamanger.getNetworkCountryIso();

        if (codigoPais.isEmpty()) {
            Locale locale = Locale.getDefault();
            codigoPais = locale.getCountry();
        }

        int posicion = 0;
        for (int i = 0; i < listCountries.size(); i++) {
            if (listCountries.get(i).getMCC().toUpperCase().equals(codigoPais.toUpperCase())) {
                posicion = i;
                break;
            }
        }

        return posicion;
    }
}
