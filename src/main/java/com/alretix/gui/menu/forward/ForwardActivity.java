/*
 * Lets the signed-in user turn call redirection on or off and choose a country prefix and a target
 * number. The redirect is either permanent or limited to a from/to date range, and it is saved to
 * the server and then to a local database. onCreate binds and configures the views, then asks the
 * server for the account's current redirect; on a server error it falls back to the locally stored
 * record. Either path fills the form and sets the status indicator. Saving validates the form and
 * sends the request; only after a success code does it write the same values locally, by update or
 * insert. The fields pais, fechaDesde, fechaHasta, tipoFecha and esInicial are shared by the save
 * path, the date dialog callback and the enable/disable logic.
 */
package com.alretix.gui.menu.forward;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.alretix.core.Logic;
import com.alretix.core.LogicAlreTix;
import com.alretix.core.model.UserModel;
import com.alretix.core.model.beans.BeanCountry;
import com.alretix.core.model.beans.BeanRedirect;
import com.alretix.core.model.beans.salidas.OutputGetRedirect;
import com.alretix.core.model.controladores.LogicRedirect;
import com.alretix.gui.R;
import com.alretix.gui.custom.dialog.RedirectDatePickerDialog;
import com.alretix.gui.custom.widget.CircleView;
import com.alretix.gui.utility.dummy.GenericContent;
import com.alretix.util.AppUtil;
import com.alretix.util.Checker;
import com.alretix.util.Strings;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class ForwardActivity extends AppCompatActivity implements CountryItemFragment.OnListFragmentInteractionListener {

    Toolbar toolbar;
    ProgressBar pbLoader;
    SwitchCompat swHabilitar;
    AppCompatTextView tvEstado;
    CircleView cvEstado;
    AppCompatTextView tvCodigoPais;
    AppCompatEditText etNumero;
    AppCompatCheckBox cbxPermanente;
    /**
     * Index DESDE (0) holds the start-date row and HASTA (1) the end-date row; iniciarElementosUI
     * adds them in that order so the constants line up, and valoresFechas follows the same order.
     */
    List<LinearLayout> fechas;
    List<TextView> valoresFechas;
    LinearLayout contenedorFechas;
    FloatingActionButton fabGrabar;

    private static final String TAG = ForwardActivity.class.getSimpleName();
    private static final String ACTIVO = "1";
    private static final String INACTIVO = "0";
    private static final String PERMANENTE = "1";
    private static final String NO_PERMANENTE = "0";
    public static final int DESDE = 0;
    public static final int HASTA = 1;
    private LogicAlreTix logic;
    private List<BeanCountry> listadoPaises = new ArrayList<>();
    private BeanRedirect redireccion = null;
    private UserModel yo = null;
    private BeanCountry pais = null;
    /**
     * Which date the open picker is editing, DESDE or HASTA; it is -1 until generarParametros
     * first sets it, and the date callback reads it to choose between fechaDesde and fechaHasta.
     */
    private int tipoFecha = -1;
    /**
     * Epoch milliseconds of the chosen dates; -1 means not chosen, which abrirAlertaFecha and
     * verificarEnvio test for.
     */
    private long fechaDesde = -1;
    private long fechaHasta = -1;
    /**
     * True until a redirect state is known from the server, the local record or a successful save;
     * while true, establecerEstado reports NONE and animarBotonGrabar also acts when disabling.
     */
    private boolean esInicial = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redireccionar);
        logic = Logic.get(this);
        iniciarElementosUI();
        configurarElementosUI();
        // Views must be bound and listeners set before this call, because its callback writes into
        // the switch, text fields and date labels.
        serviceGetRedirectConfigFromServer();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on each start but loads only while the list is empty; showCountriesList uses
        // whatever has loaded by then.
        obtenerPaises();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /////////////////////////////////////
    // Inicializacion Global           //
    /////////////////////////////////////
    private void iniciarElementosUI() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        pbLoader = (ProgressBar) findViewById(R.id.pbLoader);
        swHabilitar = (SwitchCompat) findViewById(R.id.sw_habilitar);
        tvEstado = (AppCompatTextView) findViewById(R.id.tv_estado);
        cvEstado = (CircleView) findViewById(R.id.cv_estado);
        tvCodigoPais = (AppCompatTextView) findViewById(R.id.profile_country_text_view);
        etNumero = (AppCompatEditText) findViewById(R.id.et_numero);
        cbxPermanente = (AppCompatCheckBox) findViewById(R.id.cbx_redireccionar);
        fechas = new ArrayList<>();
        fechas.add((LinearLayout) findViewById(R.id.lay_desde));
        fechas.add((LinearLayout) findViewById(R.id.lay_hasta));
        valoresFechas = new ArrayList<>();
        valoresFechas.add((TextView) findViewById(R.id.tv_desde));
        valoresFechas.add((TextView) findViewById(R.id.tv_hasta));
        contenedorFechas = (LinearLayout) findViewById(R.id.lay_contenedor_redireccionar);
        fabGrabar = (FloatingActionButton) findViewById(R.id.fab_redireccionar);
        iniciarToolbar();
        iniciarValoresDefecto();
    }

    private void iniciarValoresDefecto() {
        activarIngresoNumero(false);
        cambiarColorCodigoPais(false);
        iniciarBoton();
        iniciarPermanente();
    }

    private void iniciarPermanente() {
        activarRedireccionTemporal(false);
        habilitarCheckPermanente(false);
    }

    private void iniciarBoton() {
        animarBotonGrabar(false);
    }

    private void iniciarToolbar() {
        if (getSupportActionBar() != null)
            return;
        setSupportActionBar(toolbar);
    }
    /////////////////////////////////////
    // BD Local: Interacciones         //
    /////////////////////////////////////
    private void obtenerPaisActual() {
        if (yo != null) {
            // The lookup result is applied on the UI thread because configurarCodigoPais changes a
            // TextView, and this method is called from the background thread in
            // iniciarRedireccionamiento.
            runOnUiThread(new TimerTask() {
                @Override
                public void run() {
                    configurarCodigoPais(logic.getCountryByPrefix(ForwardActivity.this, yo.prefix));
                }
            });
        }
    }

    private void obtenerPaises() {
        if (listadoPaises.isEmpty()) {
            // Loaded on a background thread; listadoPaises is replaced as a whole when the query
            // returns.
            new Thread(() -> listadoPaises = logic.getCountryList(this, AppUtil.getLocalLanguage())).start();
        }
    }
    /////////////////////////////////////
    // Opcion Operaciones              //
    /////////////////////////////////////
    private void grabar() {
        // Each validation failure shows its own snackbar, and nothing is sent.
        if (verificarEnvio()) {
            redireccionarAnexo();
        }
    }

    private void redireccionarAnexo() {
        if (Checker.isInternetAvailable(this)) {
            mostrarProcesoCarga(true);
            // The button stays gray and disabled until the server callback runs, which blocks a
            // second request; the callback re-enables it whatever the result.
            habilitarBotonGrabar(false);

            // Both dates are formatted with AppUtil.F2 and sent whatever the checkbox state;
            // status and permanence go as the strings "1" or "0".
            logic.setItyRedireccionAnexo(this, (etNumero.getText().toString()),
                    pais.getID_Pais(),
                    obtenerFechaInicio(fechaDesde),
                    obtenerFechaFin(fechaHasta),
                    swHabilitar.isChecked() ? ACTIVO : INACTIVO,
                    cbxPermanente.isChecked() ? PERMANENTE : NO_PERMANENTE,

                    pair -> {
                        // An empty first value means the server answered, and the second is a
                        // result code. Code 0 shows the 'already exists' message, 1 stores the
                        // redirect locally, and any other code shows the invalid message. A
                        // non-empty first value is treated as no server response.
                        if (pair.first.isEmpty() && pair.second != null) {
                            switch (pair.second) {
                                case 0:
                                    mostrarSnack(R.string.msj_redireccionar_existe);
                                    break;
                                case 1:
                                    grabarEnDispositivo();
                                    break;
                                default:
                                    mostrarSnack(R.string.msj_redireccionar_invalido);
                                    break;
                            }
                        } else {
                            mostrarSnack(R.string.error_server_no_respond);
                        }
                        mostrarProcesoCarga(false);
                        habilitarBotonGrabar(true);
                    }
            );
        } else {
            mostrarSnack(R.string.error_no_internet);
        }
    }

    private void habilitarBotonGrabar(boolean habilitar) {
        int colorRes = habilitar ? R.color.colorAccent : android.R.color.darker_gray;
        int color = ContextCompat.getColor(this, colorRes);
        ColorStateList csl = ColorStateList.valueOf(color);
        fabGrabar.setBackgroundTintList(csl);
        fabGrabar.setEnabled(habilitar);
    }

    private void grabarEnDispositivo() {
        new Thread(() -> {
            // Cleared here so that later switch changes show ON or OFF instead of NONE, and
            // switching off no longer hides the save button.
            esInicial = false;
            actualizarProcesoRedireccionamientoUIThread(guardarEnDB());
        }).start();
    }

    /**
     * resultado is the value returned by LogicRedirect.update or insert. Anything above 0 counts
     * as saved, and the status then follows the switch: with the switch off, for example, it shows
     * OFF and the deactivated message.
     */
    private void actualizarProcesoRedireccionamientoUIThread(int resultado) {
        runOnUiThread(() -> {
            if (resultado > 0) {
                boolean habilitado = swHabilitar.isChecked();
                configurarEstado(swHabilitar.isChecked() ? Estado.ON : Estado.OFF);
                mostrarSnack(habilitado ? R.string.msj_redireccionar_exito : R.string.msj_redireccionar_desactivado);
            } else {
                showError(R.string.error_grabar_datos);
            }
        });
    }

    private int guardarEnDB() {
        // Updates the user's existing local record when one is found and otherwise inserts one;
        // either way the bean is built from the current form values.
        return LogicRedirect.checkIfExist(yo.userItyId, this.getApplicationContext()) ?
                LogicRedirect.update(obtenerBeanRedireccionar(), this.getApplicationContext()) :
                LogicRedirect.insert(obtenerBeanRedireccionar(), this.getApplicationContext());
    }

    private BeanRedirect obtenerBeanRedireccionar() {
        // The number is passed through Strings.clearPhoneWrongCharacters before being parsed to a
        // long. The country is stored by its prefix parsed as an int, unlike the server call,
        // which sends the country ID.
        BeanRedirect redireccion = new BeanRedirect(Long.parseLong(Strings.clearPhoneWrongCharacters(etNumero.getText().toString().trim())),
                Integer.parseInt(pais.getID_Prefijo()),
                Integer.parseInt(yo.userItyId),
                fechaDesde,
                fechaHasta,
                cbxPermanente.isChecked() ? 1 : 0,
                swHabilitar.isChecked() ? 1 : 0);
        if (AppUtil.isNetworkLogEnabled()) Log.d(TAG, redireccion.toString());
        return redireccion;
    }

    /**
     * Both dates use the AppUtil.F2 format for the server; AppUtil.F1 is used only for the
     * on-screen labels.
     */
    private String obtenerFechaFin(long endDate) {
        return AppUtil.F2.format(endDate);
    }

    private String obtenerFechaInicio(long startDate) {
        return AppUtil.F2.format(startDate);
    }
    /////////////////////////////////////
    // Support Operaciones             //
    /////////////////////////////////////
    private boolean verificarEnvio() {
        // A disabled redirect needs no number or dates, so it always passes.
        if (!swHabilitar.isChecked())
            return true;
        // Counts raw characters before any cleaning, so 7 characters are rejected and 8 pass.
        if (etNumero.getText().length() < 8) {
            mostrarSnack(R.string.incorrect_number);
            return false;
        }
        // A temporary redirect needs an end date; fechaHasta stays -1 until one is picked, and
        // HASTA can only be picked after DESDE.
        if (!cbxPermanente.isChecked() && fechaHasta < 0) {
            mostrarSnack(R.string.mensaje_seleccionar_rango_fecha);
            return false;
        }
        return true;
    }

    private void configurarCodigoPais(BeanCountry pais) {
        // pais is read later by redireccionarAnexo for the country ID and by
        // obtenerBeanRedireccionar for the prefix.
        this.pais = pais;
        if (AppUtil.isNetworkLogEnabled()) {
            Log.i(TAG, "-----");
            Log.i(TAG, "pais a configurar: " + pais.toString());
        }
        tvCodigoPais.setText(formatoCodigoPais(this.pais.getID_Prefijo()));
        // The country list becomes reachable only after a country has been configured at least
        // once.
        tvCodigoPais.setOnClickListener(view -> showCountriesList());
    }

    private String formatoCodigoPais(String prefijo) {
        // Joins the parts through getFormat, so the prefix "51" gives "+51,"; newItem strips the
        // comma for list labels.
        return String.format(getFormat(), "+", prefijo, ",");
    }
    /////////////////////////////////////
    // UX Listeners                    //
    /////////////////////////////////////
    private void configurarElementosUI() {
        mostrarProcesoCarga(false);  // oculta el progressbar
        configurationToolbar();
        configurarSwitchHabilitar();
        // Starts gray with the 'none' text until server or local data says otherwise.
        configurarEstado(Estado.NONE);
        configurarCheckPermanente();
        configurarFechas();
        configurarBotonGrabar();
    }

    private void configurarBotonGrabar() {
        fabGrabar.setOnClickListener(view -> grabar());
    }

    private void configurarFechas() {
        fechas.get(DESDE).setOnClickListener(view -> {
            abrirAlertaFecha(DESDE);
        });
        fechas.get(HASTA).setOnClickListener(view -> {
            abrirAlertaFecha(HASTA);
        });
    }

    private void configurarCheckPermanente() {
        cbxPermanente.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Checking permanent hides the date range; unchecking shows it again.
            activarRedireccionTemporal(!isChecked);
        });
    }

    private void configurarEstado(Estado estado) {
        /*
         * Configura el estado actual de la vista con respecto al servidor
         */
        switch (estado) {
            case ON:
                tvEstado.setText(getString(R.string.estado_on));
                cvEstado.setFillColor(ContextCompat.getColor(getApplicationContext(), R.color.my_green));
                cvEstado.setStrokeColor(ContextCompat.getColor(getApplicationContext(), R.color.my_green));
                break;
            case OFF:
                tvEstado.setText(getString(R.string.estado_off));
                cvEstado.setFillColor(ContextCompat.getColor(getApplicationContext(), R.color.my_red));
                cvEstado.setStrokeColor(ContextCompat.getColor(getApplicationContext(), R.color.my_red));
                break;
            case NONE:
                tvEstado.setText(getString(R.string.estado_none));
                cvEstado.setFillColor(ContextCompat.getColor(getApplicationContext(), android.R.color.darker_gray));
                cvEstado.setStrokeColor(ContextCompat.getColor(getApplicationContext(), android.R.color.darker_gray));
                break;
        }
    }

    private void configurarSwitchHabilitar() {
        swHabilitar.setChecked(false);
        // Every switch change runs habilitarEdicion, including the setChecked calls made by the
        // two load paths.
        swHabilitar.setOnCheckedChangeListener((buttonView, isChecked) -> habilitarEdicion(isChecked));
    }

    private void configurationToolbar() {
        if (getSupportActionBar() == null) {
            return;
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void showCountriesList() {
        // One column gives a plain vertical list; the fragment replaces whatever is in
        // main_fragment_container.
        CountryItemFragment fragment = CountryItemFragment.newInstance(1, transformarDatos());
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.main_fragment_container, fragment);
        ft.commit();
    }

    private List<GenericContent.Item> transformarDatos() {
        return crearItems(new ArrayList<>());
    }

    private List<GenericContent.Item> crearItems(ArrayList<GenericContent.Item> listadoItems) {
        // Items keep the order of listadoPaises, which onListFragmentInteraction relies on to map
        // a position back to a country.
        for (int i = 0; i < listadoPaises.size(); i++) {
            listadoItems.add(newItem(listadoPaises.get(i), obtenerIdiomaLocal()));
        }
        return listadoItems;
    }

    private String obtenerIdiomaLocal() {
        return AppUtil.getLocalLanguage();
    }

    private GenericContent.Item newItem(BeanCountry country, String idioma) {
        // A language code of "1" selects the Spanish description, and any other value selects
        // English; the MCC goes in the item's third field.
        return new GenericContent.Item(formatoCodigoPais(country.getID_Prefijo()).replace(",", ""),
                idioma.equals("1") ? country.getDescripcionES() : country.getDescripcionEN(),
                country.getMCC());
    }

    private void iniciarRedireccionamiento() {
        // Fallback path used when the server call fails: the session and the local record are read
        // off the UI thread, and the form is filled on it.
        new Thread(() -> {
            yo = logic.getSession();
            obtenerPaisActual();
            redireccion = LogicRedirect.getRedirect(yo.userItyId, this.getApplicationContext());
            // With no stored redirect, the form keeps its disabled defaults.
            if (redireccion == null)
                return;
            /*
             * Informacion de 'redireccion' encontrada
             * */
            runOnUiThread(() -> {

                    configurarCodigoPais(logic.getCountryByPrefix(this, String.valueOf(redireccion.getZipcode())));

                    if (redireccion.getFlagActive() > 0) {
                        // This fires habilitarEdicion while esInicial is still true, so the status
                        // first becomes NONE; the next call overrides it with ON, and only then is
                        // esInicial cleared.
                        swHabilitar.setChecked(true);
                        configurarEstado(swHabilitar.isChecked() ?
                                Estado.ON : Estado.OFF);
                        esInicial = false;
                        ponerNumero(String.valueOf(redireccion.getPhoneNumber()));
                        // A flag of 0 means temporary: the stored millisecond dates are restored
                        // to the fields and shown with AppUtil.F1.
                        if (redireccion.getFlagPermanent() == 0) {
                            habilitarCheckPermanente(true);
                            activarRedireccionTemporal(true);
                            fechaDesde = redireccion.getFromDate();
                            fechaHasta = redireccion.getToDate();
                            valoresFechas.get(DESDE).setText(AppUtil.F1.format(fechaDesde));
                            valoresFechas.get(HASTA).setText(AppUtil.F1.format(fechaHasta));
                            habilitarContenedorFechas(true);
                            cbxPermanente.setChecked(false);
                        }
                    }
            });
        }).start();
    }

    private void ponerNumero(String numero) {
        etNumero.setText(numero);
    }

    private void ponerFecha(long fecha) {
        // Writes to the label chosen by tipoFecha, which therefore must still hold the type of the
        // dialog that produced this date.
        valoresFechas.get(tipoFecha == DESDE ? DESDE : HASTA).setText(AppUtil.F1.format(fecha));
        valoresFechas.get(tipoFecha == DESDE ? DESDE : HASTA).setTextColor(ContextCompat.getColor(this, android.R.color.black));
    }

    private void abrirAlertaFecha(int tipo) {
        // An end date can't be chosen before a start date, and a fechaDesde of -1 means none has
        // been chosen yet.
        if (tipo == HASTA && fechaDesde == -1) {
            mostrarSnack(R.string.mensaje_elegir_fecha_desde);
        } else {
            RedirectDatePickerDialog datePickerDialog = new RedirectDatePickerDialog();
            datePickerDialog.setArguments(generarParametros(tipo));
            // The callback stores the chosen millis in the field matching tipoFecha, which
            // generarParametros set before the dialog was shown.
            datePickerDialog.setDateCallback(millis -> {
                if (tipoFecha == DESDE) {
                    fechaDesde = millis;
                } else {
                    fechaHasta = millis;
                }
                ponerFecha(millis);
            });
            datePickerDialog.show(getSupportFragmentManager(), "dialogoRedireccionar");
        }
    }

    private Bundle generarParametros(int tipo) {
        tipoFecha = tipo;
        Bundle params = new Bundle();
        // The start date is passed for both dialog types; for DESDE it is -1 until one has been
        // picked.
        params.putInt("extra.alretix.REDIRECCIONAR_FECHA_TIPO", tipoFecha);
        params.putLong("extra.alretix.REDIRECCIONAR_FECHA_VALOR", fechaDesde);
        return params;
    }

    private void activarRedireccionTemporal(boolean visible) {
        contenedorFechas.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void habilitarEdicion(boolean habilitar) {
        // establecerEstado reads esInicial, so before any known state this shows NONE even when
        // enabling.
        configurarEstado(establecerEstado(habilitar));
        cambiarColorCodigoPais(habilitar);
        animarBotonGrabar(habilitar);
        activarIngresoNumero(habilitar);
        habilitarCheckPermanente(habilitar);
        habilitarContenedorFechas(habilitar);
    }

    private Estado establecerEstado(boolean habilitar) {
        // For example, the first switch-on after a blank load gives NONE, while after a save or a
        // loaded state it gives ON or OFF.
        if (esInicial)
            return Estado.NONE;
        if (habilitar)
            return Estado.ON;
        return Estado.OFF;
    }

    private void habilitarContenedorFechas(boolean habilitar) {
        fechas.get(0).setEnabled(habilitar);
        fechas.get(1).setEnabled(habilitar);
    }

    private void habilitarCheckPermanente(boolean habilitar) {
        cbxPermanente.setEnabled(habilitar);
    }

    private void cambiarColorCodigoPais(boolean habilitar) {
        tvCodigoPais.setEnabled(habilitar);
        tvCodigoPais.setBackgroundColor(ContextCompat.getColor(this,
                habilitar ? R.color.colorPrimary : android.R.color.darker_gray));
    }

    private void activarIngresoNumero(boolean habilitar) {
        etNumero.setEnabled(habilitar);
    }

    private void animarBotonGrabar(boolean habilitar) {
        // Before any known state both directions animate; afterwards only enabling does, so
        // switching off leaves the button visible and enabled to send the inactive state. Enabling
        // scales the button to full size over 500 ms after a 200 ms delay, and disabling shrinks
        // it to 0 in 100 ms after 100 ms.
        if (esInicial || habilitar) {
            ViewCompat.animate(fabGrabar)
                    .setStartDelay(habilitar ? 200L : 100L)
                    .setDuration(habilitar ? 500L : 100L)
                    .scaleY(habilitar ? 1 : 0)
                    .scaleX(habilitar ? 1 : 0)
                    .start();
            habilitarBotonGrabar(habilitar);
        }
    }

    private void showError(int mensaje) {
        Toasty.error(this, getString(mensaje), Toast.LENGTH_SHORT).show();
    }

    private void mostrarSnack(int mensaje) {
        // Snackbars are anchored on the toolbar view.
        Snackbar.make(toolbar, mensaje, Snackbar.LENGTH_LONG).show();
    }

    private void mostrarProcesoCarga(boolean active) {
        pbLoader.setVisibility(active ? View.VISIBLE : View.INVISIBLE);
    }

    /////////////////////////////////////
    // Fragment Listener               //
    // Callbacks/Interfaces            //
    /////////////////////////////////////
    @Override
    public void onListFragmentInteraction(GenericContent.Item item, int pos) {
        // pos indexes listadoPaises directly, matching the item order built in crearItems.
        configurarCodigoPais(listadoPaises.get(pos));
    }
    /**
     * NONE shows gray for an unknown state, ON shows green and OFF shows red.
     */
    enum Estado {NONE, ON, OFF;}

    private void serviceGetRedirectConfigFromServer() {
        /*
         * Obtiene del servidor la configuracion de redireccion de la cuenta;
         * si el servidor falla, se busca localmente
         */
        UserModel yo = logic.getSession();
        // The session is read before the request but assigned to this.yo only on success; the
        // error path reads it again on its own thread.
        pbLoader.setVisibility(View.VISIBLE);
        logic.getRedirectFromAccount(this, pair -> {
            pbLoader.setVisibility(View.INVISIBLE);
            if (!pair.first.isEmpty()) { // CASO ERROR DEL SERVIDOR : BUSCAR LOCALMENTE
                iniciarRedireccionamiento();

            } else {  // CASO NORMAL : USAR DATOS RECOLECTADOS DEL SERVIDOR
                OutputGetRedirect output = pair.second;

                // 1. pre-procesar
                this.yo = yo;
                int countryId = output.countryId;
                if (countryId <= 0)   // sin pais del servidor: usar el pais local del dispositivo
                    countryId = Integer.parseInt(logic.getCountryByPrefix(this, yo.prefix).getID_Pais());

                // 2. primero obtener pais
                pais = logic.getCountryByIdCountry(this, countryId);

                // 3. configurar el pais obtenido
                configurarCodigoPais(pais);

                // 4. verificar

                if (output.isRedirectActive) {

                    // Same order as the local path: the switch listener first sets NONE, then ON
                    // is applied and esInicial is cleared.
                    swHabilitar.setChecked(true);
                    configurarEstado(swHabilitar.isChecked() ?
                            Estado.ON : Estado.OFF);
                    esInicial = false;
                    ponerNumero(output.phone);
                    if (!output.isRedirectPermanent) {
                        habilitarCheckPermanente(true);
                        activarRedireccionTemporal(true);
                        String startdate = output.startDate;
                        // Server dates arrive as strings; they are kept as millis for the date
                        // picker and for saving, then reformatted with AppUtil.F1 for the labels.
                        fechaDesde = AppUtil.getTimeInLongFromString(startdate);
                        startdate = AppUtil.F1.format(fechaDesde);
                        valoresFechas.get(DESDE).setText(startdate);
                        String enddate = output.endDate;
                        fechaHasta = AppUtil.getTimeInLongFromString(enddate);
                        enddate = AppUtil.F1.format(fechaHasta);
                        valoresFechas.get(HASTA).setText(enddate);
                        habilitarContenedorFechas(true);
                        cbxPermanente.setChecked(false);
                    }
                }

            }
        });
    }
    private String getFormat() {
        // Positional format that joins three strings with no separators.
        return "%1$s%2$s%3$s";
    }
}
