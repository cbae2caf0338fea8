/*
 * Developer test panel: each wired button runs one check routine from the test package and hands
 * it the shared outputWindow layout to write results into. onCreateView binds the buttons and the
 * output container, then calls one handler method per test to attach a click listener. The
 * listeners do no work until clicked; most pass the fragment's current context along with
 * outputWindow, while a few routines receive only the output container. Because every routine is
 * given the same container, output from consecutive presses is rendered into that one view.
 */
package com.telnotia.byteChat.profile.components;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.telnotia.byteChat.R;
import com.telnotia.byteChat.test.AdmCryptoTest;
import com.telnotia.byteChat.test.Base64Test;
import com.telnotia.byteChat.test.CryptoTest;
import com.telnotia.byteChat.test.EncAESFileTest;
import com.telnotia.byteChat.test.EncFileTest;
import com.telnotia.byteChat.test.EncryptionTest;
import com.telnotia.byteChat.test.FullScrTest;
import com.telnotia.byteChat.test.IpCheckerTest;
import com.telnotia.byteChat.test.JsonSorterTest;
import com.telnotia.byteChat.test.LocaleTest;
import com.telnotia.byteChat.test.NumUtilTest;
import com.telnotia.byteChat.test.RandomWeightedTEST;
import com.telnotia.byteChat.test.SampleTest;
import com.telnotia.byteChat.test.TextCompressorTest;
import com.telnotia.byteChat.test.tools.PerformanceEvaluator;

public class ProfilePostTestFragment extends Fragment {
    String TAG = "Pr Test";
    Button enc_btn;
    Button delet_test_btn;
    Button crypto_test_btn;
    Button sample_btn;
    Button show_ad_btn;
    Button encF_btn;
    Button w_random_btn;
    Button post_downloader_btn;
    Button post_exporter_btn;
    Button post_exporter_btn_downloaded;
    Button post_exporter_btn_self;
    Button ipChecker_btn;
    Button upload_a_post_btn;
    Button num_util_btn;
    Button fullscrBtn;
    Button base64btn;
    Button delAdsBtn;
    Button textCompressBtn;
    Button adsCleanupBtn;
    Button admCryptoLocalBtn;
    Button admCryptoBtn;
    Button jsonSortBtn;
    Button viewcUtilBtn;
    Button localeBtn;
    Button performBtn;
    Button langPref;
    Button vidPref;
    Button fileEncAes;

    /**
     * Single container handed to every test routine and to the performance report, so each press
     * renders into this same layout.
     */
    LinearLayout outputWindow;

    public ProfilePostTestFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_post_test, container, false);


        // Field names do not follow the id numbering, for example crypto_test_btn is bound to
        // prTestBtn1 and sample_btn to prTestBtn42, so check the layout ids before moving a
        // button.
        enc_btn = (Button) view.findViewById(R.id.prTestBtn);
        crypto_test_btn = (Button) view.findViewById(R.id.prTestBtn1);
        delet_test_btn = (Button) view.findViewById(R.id.prTestBtn2);
        show_ad_btn = (Button) view.findViewById(R.id.prTestBtn3);
        encF_btn = (Button) view.findViewById(R.id.prTestBtn4);
        w_random_btn = (Button) view.findViewById(R.id.prTestBtn5);
        post_downloader_btn = (Button) view.findViewById(R.id.prTestBtn6);
        post_exporter_btn = (Button) view.findViewById(R.id.prTestBtn7);
        post_exporter_btn_downloaded = (Button) view.findViewById(R.id.prTestBtn7_2);
        post_exporter_btn_self = (Button) view.findViewById(R.id.prTestBtn7_3);
        ipChecker_btn = (Button) view.findViewById(R.id.prTestBtn8);
        upload_a_post_btn = (Button) view.findViewById(R.id.prTestBtnPostUpload);
        num_util_btn = (Button) view.findViewById(R.id.prTestBtnNumUtil);
        fullscrBtn = (Button) view.findViewById(R.id.prTestBtnFullScr);
        base64btn = (Button) view.findViewById(R.id.prTestBtnBase64);
        delAdsBtn = (Button) view.findViewById(R.id.prTestBtnDelAds);
        textCompressBtn = (Button) view.findViewById(R.id.prTestBtnTextCompress);
        adsCleanupBtn = (Button) view.findViewById(R.id.prTestBtnAdsCleanup);
        admCryptoLocalBtn = (Button) view.findViewById(R.id.prTestBtnAdmCryptoLocal);
        admCryptoBtn = (Button) view.findViewById(R.id.prTestBtnAdmCrypto);
        jsonSortBtn = (Button) view.findViewById(R.id.prTestJsonSort);
        viewcUtilBtn = (Button) view.findViewById(R.id.prTestViewCUtil);
        localeBtn = (Button) view.findViewById(R.id.prTestLocale);
        performBtn = (Button) view.findViewById(R.id.prTestPerform);
        langPref = (Button) view.findViewById(R.id.prTestBtnLangPref);
        vidPref = (Button) view.findViewById(R.id.prTestBtnVidPref);
        fileEncAes = (Button) view.findViewById(R.id.prTestBtnFileEncAes);
        sample_btn = (Button) view.findViewById(R.id.prTestBtn42);
        outputWindow = (LinearLayout) view.findViewById(R.id.TestOutPutView);

        // Each handler only registers a listener, so the order of these calls does not decide
        // which test runs; each one needs its button field already bound above.
        handle_enc_btn_press();
        handle_crypto_btn_press();
        handle_encF_btn_press();
        handle_w_random_btn_press();
        handle_ipChecker_btn_press();
        handle_num_util_btn_press();
        handle_full_scr_btn_press();
        handle_base64_btn_press();
        handle_text_compress_btn_press();
        handle_adm_crypto_local_btn_press();
        handle_adm_crypto_btn_press();
        handle_json_sort_btn_press();
        handle_locale_btn_press();
        handle_perform_btn_press();
        handle_file_enc_aes_btn_press();
        handle_sample_btn_press();
        return view;
    }
    private void handle_sample_btn_press() {
        sample_btn.setOnClickListener(view1 -> {
            // this.getContext() is evaluated when the button is pressed, so the routine gets the
            // context of the host the fragment is attached to at that moment.
            SampleTest.runTests(this.getContext(), outputWindow);
        });
    }
    private void handle_file_enc_aes_btn_press() {
        fileEncAes.setOnClickListener(view1 -> {
            // A new test object is created on every press, so nothing kept in that object carries
            // over from one run to the next.
            EncAESFileTest EncAESFileTest = new EncAESFileTest();
            EncAESFileTest.run_test(outputWindow, this.getContext());
        });
    }
    private void handle_perform_btn_press() {
        performBtn.setOnClickListener(view1 -> {
            // This button runs no test; it asks the process-wide PerformanceEvaluator instance to
            // render its report, so the content comes from that shared instance rather than from
            // this fragment.
            PerformanceEvaluator.getInstance().showReport(outputWindow);
        });
    }

    private void handle_locale_btn_press() {
        localeBtn.setOnClickListener(view1 -> {
            LocaleTest.runTests(this.getContext(), outputWindow);
        });
    }

    private void handle_json_sort_btn_press() {
        jsonSortBtn.setOnClickListener(view1 -> {
            JsonSorterTest.runTests(this.getContext(), outputWindow);
        });
    }

    private void handle_adm_crypto_local_btn_press() {
        // Registers an empty listener, so the button reacts to taps without running anything.
        admCryptoLocalBtn.setOnClickListener(view1 -> {
        });
    }

    private void handle_adm_crypto_btn_press() {
        admCryptoBtn.setOnClickListener(view1 -> {
            // Like the other static routines, it is called with the press-time context and the
            // shared output container.
            AdmCryptoTest.runTests(this.getContext(), outputWindow);
        });
    }

    private void handle_text_compress_btn_press() {
        textCompressBtn.setOnClickListener(view1 -> {
            TextCompressorTest.runTests(this.getContext(), outputWindow);
        });
    }

    private void handle_base64_btn_press() {
        base64btn.setOnClickListener(view1 -> {
            Base64Test.runTests(this.getContext(), outputWindow);
        });
    }

    private void handle_full_scr_btn_press() {
        fullscrBtn.setOnClickListener(view1 -> {
            FullScrTest.runTests(this.getContext(), outputWindow);
        });
    }

    private void handle_num_util_btn_press() {
        num_util_btn.setOnClickListener(view1 -> {
            NumUtilTest.runTests(this.getContext(), outputWindow);
        });
    }

    private void handle_ipChecker_btn_press() {
        ipChecker_btn.setOnClickListener(view1 -> {
            IpCheckerTest.runTests(this.getContext(), outputWindow);
        });
    }

    private void handle_w_random_btn_press() {
        w_random_btn.setOnClickListener(view1 -> {
            // Passes the literal 4 together with outputWindow; unlike most routines here, this one
            // receives no context.
            RandomWeightedTEST.test_wighted_random(4, outputWindow);
        });
    }

    private void handle_encF_btn_press() {
        encF_btn.setOnClickListener(view1 -> {
            // A fresh instance per press, with the output container given before the context, the
            // reverse of the static routines' argument order.
            EncFileTest EncFileTest = new EncFileTest();
            EncFileTest.run_test(outputWindow, this.getContext());
        });
    }

    // :::::  tests ::::: //
    public void handle_crypto_btn_press() {
        // Unlike the private handlers above, this one is public; the routine receives only the
        // output container, no context.
        crypto_test_btn.setOnClickListener(view1 -> {
            CryptoTest CryptoTest = new CryptoTest();
            CryptoTest.run_test(outputWindow);
        });
    }

    public void handle_enc_btn_press() {
        enc_btn.setOnClickListener(view1 -> {
            // A new EncryptionTest per press; like CryptoTest, it is given only outputWindow.
            EncryptionTest EncryptionTest = new EncryptionTest();
            EncryptionTest.run_test(outputWindow);
        });
    }
}
