/*
 * Shows an about screen that puts the installed version name, or "1.0" when none is set, into a
 * fixed text in the body view. A back button closes the activity, and an update button starts a
 * background update check through AppUpdate.
 */
package org.draberio.ofis;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import kotlin.text.StringsKt;

public final class AboutActivity extends AppCompatActivity {
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            // A failed lookup of the app's own package is rethrown unchanged, and the throw
            // keyword lets the compiler treat version as assigned afterwards.
            throw sneakyThrow(e);
        }
        // versionName may be null when the manifest sets none, so the default keeps the header
        // from reading "null".
        if (version == null) {
            version = "1.0";
        }

        final TextView body = findViewById(R.id.aboutBody);
        // trimIndent removes the blank first line from the leading newline and the empty line
        // after the final newline.
        body.setText(StringsKt.trimIndent("\n"
                + "Örnek Ofis " + version + "\n"
                + "Örnek Vakfı Teknoloji Ofisi\n"
                + "https://vendor.example/office/\n"
                + "\n"
                + "Bu Android sürümü belgeleri telefon ve tablette açıp okumak içindir. "
                + "Yeni yazı, tablo ve metin slaytı oluşturabilirsiniz. "
                + "Düzenleme basittir: yazıda düz metin, tabloda hücre metni, sunumda başlık ve gövde metni. "
                + "Formül, karmaşık biçim, görsel ve slayt düzeni korunmaz; bunlar için Windows kurulumunu veya Örnek İşletim Sistemi\u2019ni kullanın.\n"
                + "\n"
                + "Açılabilen türler: Yazı (docx, odt, txt), tablo (xlsx, ods, csv), sunum (pptx, odp), çizim ve PDF. "
                + "Eski ikili biçimler (doc, xls, ppt) bu sürümde açılamaz.\n"
                + "\n"
                + "Örnek Ofis, Örnek İşletim Sistemi\u2019nde hazır gelir.\n"
                + "\n"
                + "Açık kaynak lisansları: https://vendor.example/licenses/\n"));
        findViewById(R.id.btnUpdate).setOnClickListener(v ->
                AppUpdate.INSTANCE.checkInBackground(this, true, true));
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
