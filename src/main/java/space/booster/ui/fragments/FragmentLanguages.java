/*
 * Shows a fixed list of three languages in a RecyclerView and applies the one the user taps. The
 * adapter is built once in onCreate with mListActionListener, and each onCreateView fills it with
 * fresh items, marking the entry whose locale equals the stored preference. A tap writes the
 * locale to Prefs and calls MainActivity.updateLang(). After 300 ms it sends a synthetic Back key
 * press, the same call the back button makes, so the activity's own back handling closes this
 * screen.
 */
package space.booster.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import space.booster.R;
import space.booster.models.Language;
import space.booster.models.adapters.LanguageAdapter;
import space.booster.ui.activities.MainActivity;
import space.booster.ui.widgets.RecyclerView;
import space.booster.ui.widgets.RippleEffectFrameLayout;
import space.booster.utils.Prefs;

public class FragmentLanguages extends Fragment {

    public static final String TAG = "FragmentLanguages";

    private RecyclerView mRecyclerView;
    /**
     * Created once per fragment instance in onCreate, so it outlives the view; each onCreateView
     * attaches the same adapter to the newly inflated RecyclerView.
     */
    private LanguageAdapter mLanguageAdapter;

    public static FragmentLanguages newInstance() {
        return new FragmentLanguages();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mListActionListener is a field initializer, so it is already assigned when onCreate runs
        // and the adapter never holds a null listener.
        mLanguageAdapter = new LanguageAdapter(getContext(), mListActionListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_languages, container, false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mLanguageAdapter);
        // Rebuilt from Prefs on every inflation, so the checked mark follows the currently stored
        // locale.
        mLanguageAdapter.setItems(getLanguages());

        RippleEffectFrameLayout btnBack = (RippleEffectFrameLayout) view.findViewById(R.id.btn_back);
        btnBack.setOnRippleCompleteListener(new RippleEffectFrameLayout.OnRippleCompleteListener() {
            @Override
            public void onComplete(RippleEffectFrameLayout rippleView) {
                dispachBackKey();
            }
        });

        return view;
    }

    /**
     * Sends a complete Back press to the activity, a down event and then an up event, so whatever
     * the activity does on Back decides the next screen.
     */
    public void dispachBackKey() {
        getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * isChecked is not read; every tap, even on the language already selected, stores the locale,
     * updates the activity and closes the screen.
     */
    ListActionListener mListActionListener = new ListActionListener() {
        @Override
        public void onClick(Language language, boolean isChecked) {
            // Stores the locale code, for example "hi" for the second entry, before
            // MainActivity.updateLang() is called.
            Prefs.setLanguage(getActivity(), language.getLocale());
            ((MainActivity) getActivity()).updateLang();

            // The Handler binds to the looper of the thread that handles the tap, and the Back
            // press runs on that thread 300 ms later.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    dispachBackKey();
                }
            }, 300L);

        }
    };

    /**
     * Builds English, Hindi and Indonesia in that order, comparing the stored locale with "en",
     * "hi" and "in". At most one entry is checked, and none is if the stored value matches none of
     * them.
     */
    private List<Language> getLanguages() {
        List<Language> languages = new ArrayList<>();
        Language eng = new Language();
        if (Prefs.getLanguage(getContext()).equals("en"))
            eng.setChecked(true);


        eng.setLocale("en");
        eng.setName("English");
        languages.add(eng);


        Language hindi = new Language();
        if (Prefs.getLanguage(getContext()).equals("hi"))
            hindi.setChecked(true);


        hindi.setLocale("hi");
        hindi.setName("हिन्दी");
        languages.add(hindi);

        Language ind = new Language();
        if (Prefs.getLanguage(getContext()).equals("in"))
            ind.setChecked(true);


        ind.setLocale("in");
        ind.setName("Indonesia");
        languages.add(ind);


        return languages;
    }

    /**
     * Row callback from LanguageAdapter, given the tapped Language and its checked state.
     */
    public interface ListActionListener {
        void onClick(Language language, boolean isChecked);
    }
}
