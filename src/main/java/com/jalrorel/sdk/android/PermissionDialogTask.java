/*
 * Builds and shows a non-cancelable alert that asks the user to grant all requested permissions,
 * using the builder held by the PermissionPrompt. The message language comes from
 * AppCtrl.preDefLang when it is set, otherwise from the device locale. The app's icon and label
 * become the dialog icon and title when they can be loaded. Its single OK button is wired to
 * ExitOnClickListener, which ends the activity.
 */
package com.jalrorel.sdk.android;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import com.buongiorno.wrapper.util.Utils;

import java.util.Locale;

class PermissionDialogTask implements Runnable {

    final PermissionPrompt prompt;

    PermissionDialogTask(PermissionPrompt prompt) {
        this.prompt = prompt;
    }

    @Override
    public void run() {
        // Locale.getLanguage gives a lowercase code such as "de". A non-null AppCtrl.preDefLang
        // overrides it, and because the checks ignore case, "DE" also selects German.
        String language = Locale.getDefault().getLanguage();
        if(AppCtrl.preDefLang != null){
            language = AppCtrl.preDefLang;
        }
        if (language.equalsIgnoreCase("de")){
            prompt.dialogBuilder.setMessage("Bitte lass alle angeforderten Berechtigungen zu. Andernfalls funktioniert das Spiel nicht richtig.");
        }
        else if(language.equalsIgnoreCase("fr")){
            prompt.dialogBuilder.setMessage("Veuillez autoriser toutes les permissions requises pour que le jeu fonctionne normalement.");
        }
        else if(language.equalsIgnoreCase("es")){
            prompt.dialogBuilder.setMessage("Acepta todos los permisos solicitados, de lo contrario el juego no funcionar\u0413\u040e correctamente.");
        }
        else if(language.equalsIgnoreCase("it")){
            prompt.dialogBuilder.setMessage("Consenti tutti i permessi richiesti, altrimenti il gioco non funzioner\u0413\u00a0 correttamente.");
        }
        else if(language.equalsIgnoreCase("ru")){
            prompt.dialogBuilder.setMessage("\u041f\u043e\u0436\u0430\u043b\u0443\u0439\u0441\u0442\u0430, \u0434\u0430\u0439\u0442\u0435 \u0432\u0441\u0435 \u043d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u044b\u0435 \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u044f, \u0432 \u043f\u0440\u043e\u0442\u0438\u0432\u043d\u043e\u043c \u0441\u043b\u0443\u0447\u0430\u0435 \u0438\u0433\u0440\u0430 \u043d\u0435 \u0431\u0443\u0434\u0435\u0442 \u0440\u0430\u0431\u043e\u0442\u0430\u0442\u044c \u0434\u043e\u043b\u0436\u043d\u044b\u043c \u043e\u0431\u0440\u0430\u0437\u043e\u043c.");
        }
        else {
            // Any language other than the five listed, for example "pt", falls back to this
            // English text.
            prompt.dialogBuilder.setMessage("Please allow all requested permissions otherwise the game will not work properly.");
        }

        Drawable icon = null;
        CharSequence label = null;

        // Any failure while reading the package info is only logged. The icon and title then stay
        // unset, and the dialog still shows with its message.
        try {
            PackageManager manager = Application.instance.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    Application.instance.getApplicationContext().getPackageName(), 0);
            Utils.filterPackageInfo(info);
            icon = info.applicationInfo.loadIcon(manager);
            label = info.applicationInfo.loadLabel(manager);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        if (icon != null) prompt.dialogBuilder.setIcon(icon);
        if (label != null) prompt.dialogBuilder.setTitle(label);
        // Not cancelable, so the back key does not dismiss the dialog and the OK button is the way
        // out.
        prompt.dialogBuilder.setCancelable(false);
        prompt.dialogBuilder.setPositiveButton("OK", new ExitOnClickListener(this));
        prompt.dialogBuilder.show();
    }
}
