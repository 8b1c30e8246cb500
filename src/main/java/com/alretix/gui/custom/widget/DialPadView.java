/*
 * Builds a phone-style keypad from an inflated layout. Twelve key buttons each append their
 * content description to a text field and pass that same text to a registered DtmfClickListener. A
 * backspace image removes the last character on click and clears the field on long click. Every
 * constructor ends in iniciar, which inflates the layout, looks up the views and makes this view
 * their click and long-click handler. The text field is the only state that the keys and the
 * backspace share.
 */
package com.alretix.gui.custom.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;

import com.alretix.gui.R;

import java.util.ArrayList;
import java.util.List;

public class DialPadView extends LinearLayout implements View.OnClickListener,
		View.OnLongClickListener {

	/**
	 * Holds the dialed text; obtenerNumero reads it, and agregarNumero and quitarUltimoDigito
	 * replace all of it through setText.
	 */
	EditText numero;
	/**
	 * Key buttons in a fixed order: digits 0 to 9 at indices 0 to 9, then the asterisk key at 10
	 * and the dash key at 11. onClick reads them by these indices.
	 */
	List<AppCompatButton> botones;
	AppCompatImageView retroceso;
	/**
	 * onClick calls this for every key press, so setDtmfClickListener has to run before the user
	 * can press a key.
	 */
	private DtmfClickListener evento;

	public DialPadView(Context context) {
		super(context);
		iniciar();
	}

	public DialPadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		obtenerAtributos(attrs);
		iniciar();
	}

	public DialPadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		obtenerAtributos(attrs);
		iniciar();
	}

	private void aplicarTecladoVerOcultar(boolean tecladoVisible) {
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		if (imm != null && tecladoVisible && imm.isActive(this)) {
			imm.hideSoftInputFromWindow(getApplicationWindowToken(), 0);
		}
	}

	private void obtenerAtributos(AttributeSet attrs){
		TypedArray ta = getContext().obtainStyledAttributes(attrs,R.styleable.DialPadView);
		ta.recycle();
	}

	private void iniciar() {

		iniciarVistas();
	}

	private void iniciarVistas() {
		// Inflating into this view attaches the layout's children to it, so the findViewById calls
		// below search that layout.
		inflate(getContext(), R.layout.marcador_llamada, this);
		numero = (EditText) findViewById(R.id.et_numero);
		retroceso = (AppCompatImageView) findViewById(R.id.iv_retroceso);
		// inicio de botones
		botones = new ArrayList<>();

		// The add order fixes each button's index; changing it would make onClick append and send
		// another key's value.
		botones.add((AppCompatButton) findViewById(R.id.num_0));
		botones.add((AppCompatButton) findViewById(R.id.num_1));
		botones.add((AppCompatButton) findViewById(R.id.num_2));
		botones.add((AppCompatButton) findViewById(R.id.num_3));
		botones.add((AppCompatButton) findViewById(R.id.num_4));
		botones.add((AppCompatButton) findViewById(R.id.num_5));
		botones.add((AppCompatButton) findViewById(R.id.num_6));
		botones.add((AppCompatButton) findViewById(R.id.num_7));
		botones.add((AppCompatButton) findViewById(R.id.num_8));
		botones.add((AppCompatButton) findViewById(R.id.num_9));
		botones.add((AppCompatButton) findViewById(R.id.num_ast));
		botones.add((AppCompatButton) findViewById(R.id.num_dash));
		// Listeners are wired only after the list and the backspace view are filled, since
		// callBacks iterates over them.
		callBacks();
	}

	private void callBacks() {
		for (AppCompatButton b : botones)
			b.setOnClickListener(this);
		retroceso.setOnClickListener(this);
		retroceso.setOnLongClickListener(this);

	}

	// devuelve el numero del edit box
	public String obtenerNumero() {
		// Because of the trim, leading or trailing spaces in the field never reach callers or the
		// append path.
		return numero.getText().toString().trim();
	}

	// actualiza el numero del edit box
	private void actualizarNumero(String str) {
		numero.setText(str);
	}

	// agrega un digito al numero del edit box
	private void agregarNumero(CharSequence str) {
		// Rebuilds the text from the trimmed current value plus the key's text, e.g. "12" and "3"
		// give "123". The whole field is replaced rather than inserted at the cursor.
		String tmp = obtenerNumero();
		actualizarNumero(tmp + str);
	}

	// quita el ultimo digito agregado
	private void quitarUltimoDigito() {
		if (largo() == 0)
			return;
		// Deletes the range from length minus one up to length, so "123" becomes "12". The early
		// return above keeps delete from getting a negative start on an empty field.
		StringBuilder s = new StringBuilder(obtenerNumero());
		s.delete(largo() - 1, largo());
		actualizarNumero(s.toString());
	}

	// largo del texto del edit box
	private int largo() {
		return numero.length();
	}

	// evento click
	@Override
	public void onClick(View v) {

		// Dispatches by view id. Each key case first appends the button's content description to
		// the field, then passes the same text to the listener.
		switch (v.getId()) {
		case R.id.num_0:
			agregarNumero(botones.get(0).getContentDescription());
			evento.onDtmf(botones.get(0).getContentDescription());
			break;
		case R.id.num_1:
			agregarNumero(botones.get(1).getContentDescription());
			evento.onDtmf(botones.get(1).getContentDescription());
			break;
		case R.id.num_2:
			agregarNumero(botones.get(2).getContentDescription());
			evento.onDtmf(botones.get(2).getContentDescription());
			break;
		case R.id.num_3:
			agregarNumero(botones.get(3).getContentDescription());
			evento.onDtmf(botones.get(3).getContentDescription());
			break;
		case R.id.num_4:
			agregarNumero(botones.get(4).getContentDescription());
			evento.onDtmf(botones.get(4).getContentDescription());
			break;
		case R.id.num_5:
			agregarNumero(botones.get(5).getContentDescription());
			evento.onDtmf(botones.get(5).getContentDescription());
			break;
		case R.id.num_6:
			agregarNumero(botones.get(6).getContentDescription());
			evento.onDtmf(botones.get(6).getContentDescription());
			break;
		case R.id.num_7:
			agregarNumero(botones.get(7).getContentDescription());
			evento.onDtmf(botones.get(7).getContentDescription());
			break;
		case R.id.num_8:
			agregarNumero(botones.get(8).getContentDescription());
			evento.onDtmf(botones.get(8).getContentDescription());
			break;
		case R.id.num_9:
			agregarNumero(botones.get(9).getContentDescription());
			evento.onDtmf(botones.get(9).getContentDescription());
			break;
		case R.id.num_ast:
			agregarNumero(botones.get(10).getContentDescription());
			evento.onDtmf(botones.get(10).getContentDescription());
			break;
		case R.id.num_dash:
			agregarNumero(botones.get(11).getContentDescription());
			evento.onDtmf(botones.get(11).getContentDescription());
			break;
		// Any other id reaches here, and among the views wired in callBacks that can only be the
		// backspace image, so one character is removed.
		default:
			quitarUltimoDigito();
		}
	}

	/**
	 * Implemented by the host to receive the content description of each pressed key.
	 */
	public interface DtmfClickListener {
		void onDtmf(CharSequence dtmf);
	}

	public void setDtmfClickListener(DtmfClickListener callback) {
		evento = callback;
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning true consumes the long press, so the backspace click does not also fire. On an
		// empty field it returns false, and the click that follows finds nothing to delete.
		if (largo() > 0) {
			actualizarNumero("");
			return true;
		}
		return false;
	}
}
