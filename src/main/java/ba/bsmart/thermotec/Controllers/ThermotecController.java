/*
 * Binds one Thermotec to a recycled list row through a view holder. The row shows name, current
 * and wanted temperature, a background chosen by temperature band, and greyed styling when the
 * device is offline or disabled. Because rows are reused, each branch sets every visibility, text
 * colour and filter that another branch changes. Tapping the row or its arrow runs an online
 * check, stores the device in BocaStatic.deviceInFocus and opens ActivityThremotec.
 */
package ba.bsmart.thermotec.Controllers;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ba.bsmart.thermotec.Activity.DevicesFragment;
import ba.bsmart.thermotec.Activity.Thremotec.ActivityThremotec;
import ba.bsmart.thermotec.Devices.Thermotec.Thermotec;
import ba.bsmart.thermotec.R;
import ba.bsmart.thermotec.api_acces_layer.BocaStatic;

import java.text.DecimalFormatSymbols;

public class ThermotecController {

    Thermotec thermotec;
    Context context;
    /**
     * Tints the house, radiator and arrow icons grey with SRC_ATOP; built once per controller and
     * shared by all its rows.
     */
    PorterDuffColorFilter filter;

    public ThermotecController(Thermotec thermotec, Context context) {
        this.thermotec = thermotec;
        this.context = context;
        filter = new PorterDuffColorFilter(context.getResources().getColor(R.color.inactive_grey), PorterDuff.Mode.SRC_ATOP);
    }


    /**
     * A new row is inflated and its views cached in the tag; a reused row takes its views from the
     * tag, so the layout must match item_thermotec.
     */
    public View populateConvertView(View convertView, LayoutInflater inflater) {
        ThermostatViewHolder vh;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_thermotec, null);
            vh = new ThermostatViewHolder();

            vh.txtNaziv = convertView.findViewById(R.id.textViewThermotecName);
            vh.txtStatus = convertView.findViewById(R.id.textViewThermotecStatus);
            vh.txtCurrentTemp = convertView.findViewById(R.id.textViewThermotecCurrentTemperature);
            vh.txtWantedTemp = convertView.findViewById(R.id.textViewThermotecWantedTemperature);
            vh.txtDecimala = convertView.findViewById(R.id.textViewThermotecDecimala);
            vh.txtStepen = convertView.findViewById(R.id.textViewStepen);
            vh.pozadina = convertView.findViewById(R.id.imagepozadinaThermotec);
            vh.nextButton = convertView.findViewById(R.id.imageButtonNextThermotec);
            vh.radijator = convertView.findViewById(R.id.imageViewThermotecRadijator);
            vh.kuca = convertView.findViewById(R.id.imageViewHouseYhermotec);

            convertView.setTag(vh);
        }else {
            vh = (ThermotecController.ThermostatViewHolder)convertView.getTag();
        }

        vh.txtNaziv.setText(thermotec.getName());
        // Listeners are replaced on every bind, so a recycled row opens this controller's device
        // and not the one it showed before.
        vh.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedOnThermostat(thermotec, context);
            }
        });
        vh.pozadina.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedOnThermostat(thermotec, context);
            }
        });

        // Default-locale separator, so a decimal of 5 shows as ".5" or ",5" depending on the
        // locale.
        DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
        char decimalSeperator = symbols.getDecimalSeparator();

        if(thermotec.isOnline()) {
            // Bands by wanted temperature: below 12 gives b_1, 12 to below 19 gives b_2, 19 to
            // below 26 gives b_3, and anything else gives b_4; for example 21.5 gives b_3.
            if (thermotec.getWantedTemperature() < 12) {
                vh.pozadina.setImageResource(R.drawable.device_b_1);
            } else if (thermotec.getWantedTemperature() < 19) {
                vh.pozadina.setImageResource(R.drawable.device_b_2);
            } else if (thermotec.getWantedTemperature() < 26) {
                vh.pozadina.setImageResource(R.drawable.device_b_3);
            } else {
                vh.pozadina.setImageResource(R.drawable.device_b_4);
            }


            // One decimal place in the default locale, for example 21.46 gives "21.5 °".
            vh.txtCurrentTemp.setText(String.format("%3.1f °", thermotec.getCurrentTemperature()));

            if (thermotec.isEnabled()) {
                // Only the whole part is shown here, for example 21.5 gives "21"; txtDecimala
                // shows the fraction.
                vh.txtWantedTemp.setText(String.format("%2.0f", Math.floor(thermotec.getWantedTemperature())));
                vh.txtStatus.setText(thermotec.isGrijanjeOnOff() ? context.getString(R.string.heating_on): context.getString(R.string.heating_off));
                vh.txtStepen.setVisibility(View.VISIBLE);
                // Any positive fraction is shown as "5", so 21.5 shows as "21" and ".5", and 21.0
                // shows as ".0".
                if(thermotec.getWantedTemperature()-(int)thermotec.getWantedTemperature()>0){
                    vh.txtDecimala.setVisibility(View.VISIBLE);
                    vh.txtDecimala.setText(decimalSeperator + "5");
                } else {
                    vh.txtDecimala.setVisibility(View.VISIBLE);
                    vh.txtDecimala.setText(decimalSeperator + "0");
                }
                vh.txtStatus.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                vh.txtWantedTemp.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                vh.txtNaziv.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                vh.txtCurrentTemp.setTextColor(context.getResources().getColor(R.color.colorPrimaryDark));
                vh.kuca.setColorFilter(null);
                vh.radijator.setColorFilter(null);
                vh.nextButton.setColorFilter(null);
            } else {
                // Replaces the band background chosen above, because a disabled device always
                // shows b_0.
                vh.pozadina.setImageResource(R.drawable.device_b_0);

                vh.txtWantedTemp.setText(context.getString(R.string.off));
                vh.txtStatus.setText(context.getString(R.string.radiator_off));
                vh.txtDecimala.setVisibility(View.GONE);
                vh.txtStepen.setVisibility(View.INVISIBLE);

                vh.txtStatus.setTextColor(context.getResources().getColor(R.color.inactive_grey));
                vh.txtWantedTemp.setTextColor(context.getResources().getColor(R.color.inactive_grey));
                vh.txtNaziv.setTextColor(context.getResources().getColor(R.color.inactive_grey));
                vh.txtCurrentTemp.setTextColor(context.getResources().getColor(R.color.inactive_grey));

                vh.kuca.setColorFilter(filter);
                vh.radijator.setColorFilter(filter);
                vh.nextButton.setColorFilter(filter);
            }
        } else{
            vh.pozadina.setImageResource(R.drawable.device_b_0);
            vh.txtDecimala.setVisibility(View.GONE);
            vh.txtStepen.setVisibility(View.INVISIBLE);
            // Placeholder such as "--.- °" built with the locale separator in place of a reading.
            vh.txtCurrentTemp.setText("--" + decimalSeperator + "- °");
            vh.txtWantedTemp.setText(context.getString(R.string.off));
            vh.txtStatus.setText(context.getString(R.string.offline));

            vh.txtStatus.setTextColor(context.getResources().getColor(R.color.inactive_grey));
            vh.txtWantedTemp.setTextColor(context.getResources().getColor(R.color.inactive_grey));
            vh.txtNaziv.setTextColor(context.getResources().getColor(R.color.inactive_grey));
            vh.txtCurrentTemp.setTextColor(context.getResources().getColor(R.color.inactive_grey));

            vh.kuca.setColorFilter(filter);
            vh.radijator.setColorFilter(filter);
            vh.nextButton.setColorFilter(filter);
        }
        return  convertView;
    }

    /**
     * Returns early when checkIfOnlinePopup reports false; otherwise it sets the same static that
     * FragmentThermotecDay casts to Thermotec, then starts the activity.
     */
    private void clickedOnThermostat(Thermotec t, Context c){
        if(!DevicesFragment.checkIfOnlinePopup(true, c))
            return;

        BocaStatic.deviceInFocus = t;
        c.startActivity(new Intent(c, ActivityThremotec.class));
    }

    /**
     * An inner class that holds every view populateConvertView writes, so rebinding a row never
     * calls findViewById again.
     */
    public class ThermostatViewHolder {
        public TextView txtCurrentTemp;
        public TextView txtStatus;
        public TextView txtWantedTemp;
        public TextView txtDecimala;
        public TextView txtStepen;
        public ImageView radijator;
        public TextView txtNaziv;
        public ImageView kuca;
        ImageView pozadina;
        ImageButton nextButton;
    }
}
