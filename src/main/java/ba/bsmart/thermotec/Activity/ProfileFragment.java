/*
 * Shows the user's full name and username from BocaStatic.userAccount. The text views are kept in
 * static fields set in onViewCreated, so refreshNameAndUsername can be called without an instance,
 * and it also runs on each onResume.
 */
package ba.bsmart.thermotec.Activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ba.bsmart.thermotec.R;
import ba.bsmart.thermotec.api_acces_layer.BocaStatic;

public class ProfileFragment extends Fragment {

    /**
     * Static fields hold the views of the last created profile view.
     */
    private static TextView textViewName;
    private static TextView textViewUsername;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        textViewName = getView().findViewById(R.id.textViewProfileName);
        textViewUsername = getView().findViewById(R.id.textViewProfileUsername);
    }

    public static void refreshNameAndUsername() {

        // Before any view has been created the refresh does nothing.
        if (textViewName == null || textViewUsername== null)
            return;

        // Any exception is swallowed and the previous text stays; the name is shown as name, a
        // space, then surname.
        try {
            textViewUsername.setText(BocaStatic.userAccount.getUsername());
            textViewName.setText(BocaStatic.userAccount.getName() + " " + BocaStatic.userAccount.getSurname());
        } catch (Exception e){
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshNameAndUsername();
    }
}
