/*
 * Runs one round of a typed-translation quiz: a question is shown, the player types a translation,
 * and the typed text is compared with every accepted answer through the app dictionary's
 * comparison methods. Round data comes from the fragment arguments or a saved-state bundle:
 * question and answer arrays, a translation list per question and a per-question direction flag.
 * onCreate loads that data, onViewCreated wires the views, and each text change updates the
 * buttons and the font size. A correct check opens the win screen after one second, and a wrong
 * one shows the incorrect styling for a second before clearing the field. Revealing the solution
 * sets gameOver, which is saved with the other state so the finished layout comes back on restore.
 */
package com.torvibex.container.pons_games.profitest;

import static android.util.TypedValue.COMPLEX_UNIT_PX;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.berlitz.eglish.phrasebooks.R;
import com.torvibex.container.util.DeviceHelper;
import com.torvibex.container.pons_games.GameFragment;
import com.torvibex.container.pons_games.YouWinFragment;
import com.torvibex.container.pons_games.alphabet_soup.AlphabetSoupFragment;
import com.torvibex.container.pons_games.memory.MemoryFragment;
import com.torvibex.container.pons_games.snake.SnakeFragment;
import com.torvibex.container.pons_games.wordcombination.WordcombinatorFragment;
import com.torvibex.dictionary.LaunchApplication;
import com.evrivo.core.Dictionary;

import java.util.ArrayList;

/**
 * Serves as its own TextWatcher and click listener, so edits to the answer field and clicks on the
 * check, solution and clear buttons all come back into this instance.
 */
public class ProfitestFragment extends GameFragment implements TextWatcher, View.OnClickListener {
    private static final String TAG = ProfitestFragment.class.getSimpleName();

    /**
     * Kept across onCreateView calls so that a reused instance returns the same inflated layout
     * instead of inflating a new one.
     */
    private View rootView;

    private LinearLayout solutionButton, restartButton, checkButton;
    private Button clearButton;


    private EditText answerField;

    /**
     * Holds the prompts and the accepted answers for the current question only; which source array
     * fills which list depends on that question's wayTranslations flag.
     */
    private ArrayList<String> questionTexts, answerTexts;

    /**
     * translations, answerArray, questionArray and wayTranslations are parallel per-question
     * collections, all indexed by questionIndex.
     */
    private ArrayList<ArrayList<String>> translations;
    private int questionIndex;
    private String[] answerArray, questionArray;
    private boolean gameOver;
    /**
     * Screen size in pixels, ordered so that longSide >= shortSide in either orientation;
     * shortSide sets the font size of the empty field.
     */
    private int longSide, shortSide;
    private ImageView winStateImage;
    private String langTo, langFrom;
    private ArrayList<Boolean> wayTranslations;
    /**
     * Entry 4 is this class, and its name is passed to the win screen.
     */
    Class[] gameClasses;

    /**
     * If one of the languages is english, strips the "to " prefix from the answers
     * and moves those answers to the end of the list.
     */
    private void moveToPrefixToEnd(){
        // Runs only for questions whose direction flag is false, where answerTexts holds the
        // single answerArray entry. The loop walks backwards, so remove(j) shifts only entries
        // already checked, and a re-added entry lands beyond the current index and is not
        // revisited. Example: ["to go"] becomes ["go"].
        if ((langFrom.equals("en") || langTo.equals("en")) && !wayTranslations.get(questionIndex)){
            for (int j = answerTexts.size() - 1; j > -1; j--) {
                if (answerTexts.get(j).startsWith("to ")) {
                    String replaced = answerTexts.get(j).substring("to ".length());
                    answerTexts.remove(j);
                    answerTexts.add(replaced);
                }
            }
        }
    }

    // load game data from the given bundle
    private void loadState(Bundle savedInstanceState, boolean fromOnSaveInstance) {
        answerTexts = new ArrayList<>();
        questionTexts = new ArrayList<>();

        gameOver = savedInstanceState.getBoolean("isGameOver");
        wayTranslations = (ArrayList<Boolean>) savedInstanceState.getSerializable("waytranslations");
        // The language codes come from the host activity's intent extras rather than from the
        // bundle, so those extras must be present.
        langTo = getActivity().getIntent().getExtras().getString("changedLangTo");
        langFrom = getActivity().getIntent().getExtras().getString("changedLangFrom");
        answerArray = (String[]) savedInstanceState.getSerializable("answers");
        questionArray = (String[]) savedInstanceState.getSerializable("questions");
        translations = (ArrayList<ArrayList<String>>) savedInstanceState.getSerializable("translates");

        // On a fresh start a random index in [0, answerArray.length) is chosen: with length 5 and
        // a random value of 0.73, the index is 3. On restore the saved index brings back the same
        // question.
        questionIndex = (fromOnSaveInstance) ? savedInstanceState.getInt("quest_num") : (int) (Math.random() * answerArray.length);
        // When the flag is true, the questionArray entry is the prompt and every translation is
        // accepted. When it is false, the roles are swapped: the translations become candidate
        // prompts and the single answerArray entry is the only answer.
        if(wayTranslations.get(questionIndex)){
            answerTexts.addAll(translations.get(questionIndex));
            questionTexts.add(questionArray[questionIndex]);
        } else {
            answerTexts.add(answerArray[questionIndex]);
            questionTexts.addAll(translations.get(questionIndex));
        }

        moveToPrefixToEnd();
    }

    /**
     * Hiding uses the decor view's window token, so the keyboard closes whichever view owns it.
     * Showing requests focus first, because showSoftInput acts on the focused view.
     */
    private void setKeyboardVisible(boolean visible){
        if(!visible){
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
            answerField.clearFocus();
        }else{
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            answerField.requestFocus();
            imm.showSoftInput(answerField, 0);
        }
    }

    /**
     * Valid only after onCreateView has set rootView.
     */
    private View findView(int id) {
        return rootView.findViewById(id);
    }

    //show answer
    private void showFinishedState() {
        solutionButton.setEnabled(false);
        solutionButton.setVisibility(View.GONE);
        checkButton.setEnabled(false);
        checkButton.setVisibility(View.GONE);
        clearButton.setEnabled(false);
        clearButton.setVisibility(View.GONE);
        restartButton.setVisibility(View.VISIBLE);
        // A multi-line input type lets the newline-separated bullet list display on several lines.
        answerField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        String outText = "";
        // Several answers become bullet lines with no trailing newline, so ["go","walk"] gives "•
        // go\n• walk". A single answer is shown without a bullet.
        if(answerTexts.size() > 1){
            for (int i = 0; i < answerTexts.size(); i++) {
                if(i != answerTexts.size() - 1)
                    outText += "\u2022 " + answerTexts.get(i) +"\n";
                else
                    outText += "\u2022 " + answerTexts.get(i);
            }
        } else{
            outText = answerTexts.get(0);
        }

        answerField.setText(outText);

        // The cast truncates before the doubling, so a 20.5px size gives 40px per line. The height
        // then scales with the number of answers: three answers give 120px.
        int heightAnswerTextField = (int)getActivity().getResources().getDimension(R.dimen.answer_text_size) * 2;
        FrameLayout.LayoutParams answer_text_field_params = (FrameLayout.LayoutParams) findView(R.id.answer_text_field).getLayoutParams();
        answer_text_field_params.height = heightAnswerTextField * answerTexts.size();

        answerField.setEnabled(false);
    }

    // "check" button should be enabled or not
    private void updateButtons() {
        String currentText = answerField.getText().toString();
        // The clear button is hidden and check is disabled when the field is empty or the game is
        // over. Both branches keep focus in the field.
        if (currentText.length() > 0 && !gameOver) {
            clearButton.setVisibility(View.VISIBLE);
            checkButton.setEnabled(true);
            answerField.requestFocus();
        } else {
            clearButton.setVisibility(View.INVISIBLE);
            checkButton.setEnabled(false);
            answerField.requestFocus();
        }
    }

    /**
     * The arguments path passes false, so every start from arguments picks a new random question.
     */
    private void restoreState(Bundle savedInstanceState) {
        loadState(savedInstanceState, false);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view can have only one parent, so a reused rootView is detached from its old container
        // before it is returned.
        if (rootView != null) {
            final ViewParent parent = rootView.getParent();
            if (parent != null && (parent instanceof ViewGroup)) {
                ((ViewGroup)parent).removeView(rootView);
            }
        } else {
            rootView = inflater.inflate(R.layout.profitest, container, false);
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the arguments.
        if (savedInstanceState != null) {
            loadState(savedInstanceState, true);
        } else {
            final Bundle arguments = getArguments();
            if (arguments != null) {
                restoreState(arguments);
            }
        }

        // The lists are null only when neither bundle was available, because loadState always
        // allocates them.
        if (questionTexts == null || answerTexts == null) {
            throw new IllegalArgumentException("Fragment arguments are not set.");
        }
        gameClasses = new Class[]{MemoryFragment.class, WordcombinatorFragment.class, SnakeFragment.class, AlphabetSoupFragment.class, ProfitestFragment.class};
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The two sizes are swapped when needed: a landscape screen reporting height 1080 and
        // width 1920 ends with longSide 1920 and shortSide 1080.
        super.onViewCreated(view, savedInstanceState); longSide = getActivity().getResources().getDisplayMetrics().heightPixels;
        shortSide = getActivity().getResources().getDisplayMetrics().widthPixels;
        // Correct dimensions
        if(longSide < shortSide){
            int k = longSide;
            longSide = shortSide;
            shortSide = k;
        }
        solutionButton = (LinearLayout) findView(R.id.solution_button);
        checkButton = (LinearLayout) findView(R.id.check_button);
        restartButton = (LinearLayout) findView(R.id.button_restart_profi);
        clearButton = (Button) findView(R.id.clear_button);
        solutionButton.setOnClickListener(this);
        checkButton.setOnClickListener(this);
        restartButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        answerField = (EditText)findView(R.id.answer_text_field);
        answerField.requestFocus();
        answerField.setFocusable(true);
        answerField.setFocusableInTouchMode(true);
        TextView profiQuestionView = (TextView)findView(R.id.question_text_view);
        // When there are several prompts (direction flag false), one is chosen at random each time
        // the view is created.
        profiQuestionView.setText(questionTexts.get((int)(Math.random() * questionTexts.size())));
        answerField.addTextChangedListener(this);
        // Because the watcher is already attached, this setText runs onTextChanged and
        // afterTextChanged, which set the initial font size and button state.
        answerField.setText("");
        setKeyboardVisible(true);
        int heightAnswerTextField = (int)getActivity().getResources().getDimension(R.dimen.answer_text_size) * 2;
        FrameLayout.LayoutParams answer_text_field_params = (FrameLayout.LayoutParams) findView(R.id.answer_text_field).getLayoutParams();
        answer_text_field_params.height = heightAnswerTextField;
        answerField.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter is consumed whether or not the field has text, so it never reaches the
                // field; it triggers a check only when the field is not empty.
                if((event.getKeyCode()==KeyEvent.KEYCODE_ENTER) ){
                    if(answerField.getText().length()!=0)
                        checkButton.performClick();
                    return true;
                }
                return false;
            }
        });
        // A restored finished game redraws the solution layout.
        if (gameOver) {
            showFinishedState();
        }
        // This listener replaces the one set to this earlier, and onClick has no case for the
        // restart button anyway. It caps the field at 20 characters, fires the activity's new-game
        // action and toggles the keyboard.
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputFilter[] filterArray = new InputFilter[1];
                filterArray[0] = new InputFilter.LengthFilter(20);
                answerField.setFilters(filterArray);
                getActivity().findViewById(R.id.action_new_game).performClick();
                InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT | InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS);
                answerField.requestFocus();
            }
        });
        TextView restartPons = (TextView) view.findViewById(R.id.pons_restart_textview);
        restartPons.setText(getResources().getString(R.string.restart_pons_game));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        updateButtons();
    }

    /**
     * An answer that starts with an uppercase letter after trimming is compared case-sensitively,
     * and any other answer ignoring case. Any single match counts as correct. With no dictionary,
     * nothing is compared and the answer counts as wrong.
     */
    public void checkAnswer(final View view){
        boolean equals = false;
        Dictionary dictionary = LaunchApplication.getInstance().getDictionaryManager().getDictionary();
        if(dictionary != null){
        for(int i = 0; i < answerTexts.size(); i++){
            if(Character.isUpperCase(answerTexts.get(i).trim().charAt(0))){
                if(dictionary.compareCaseSensitive(answerField.getText().toString(), answerTexts.get(i)) == 0){
                    equals = true;
                }
            }else if(dictionary.compareIgnoreCase(answerField.getText().toString(), answerTexts.get(i)) == 0){
                equals = true;
            }
        }
        }
        winStateImage = (ImageView)findView(R.id.imagewinstate);
        if(equals){
            // The side paddings are read before the background changes because a new background
            // drawable can replace the padding; top and bottom padding are forced to 0.
            int paddingRight = answerField.getPaddingRight();
            int paddingLeft  = answerField.getPaddingLeft();
            answerField.setBackgroundResource(R.drawable.alphabet_soup_input_correct);
            answerField.setPadding(paddingLeft, 0, paddingRight, 0);
            winStateImage.setBackgroundResource(R.drawable.alphabet_soup_correct_mark);
        }else{
            int paddingRight = answerField.getPaddingRight();
            int paddingLeft  = answerField.getPaddingLeft();
            answerField.setBackgroundResource(R.drawable.alphabet_soup_input_incorrect);
            answerField.setPadding(paddingLeft, 0, paddingRight, 0);
            winStateImage.setBackgroundResource(R.drawable.alphabet_soup_incorrect_mark);
        }

        // The new-game action is hidden during the one-second feedback and shown again by the
        // delayed runnables.
        getActivity().findViewById(R.id.action_new_game).setVisibility(View.INVISIBLE);

        if(equals){
            solutionButton.setEnabled(false);
            // Removing the check button's listener blocks repeated checks while the win screen is
            // pending.
            view.setOnClickListener(null);
            view.postDelayed(new Runnable() {
                                 @Override
                                 public void run() {
                                     // The game may have been left before the delay ends.
                                     if (getActivity() == null) {
                                         return;
                                     }
                                     YouWinFragment youWinFragment = new YouWinFragment();
                                     Bundle arg = new Bundle();
                                     // Game number 4 matches gameClasses index 4, which is this
                                     // class.
                                     arg.putInt("game_number", 4);
                                     arg.putString("gameClass", gameClasses[4].getCanonicalName());
                                     youWinFragment.setArguments(arg);
                                     // The state may be saved already (the user left with Home): the
                                     // win screen is shown when the game is back.
                                     getFragmentManager().beginTransaction().replace(R.id.fragment_pons_game, youWinFragment).commitAllowingStateLoss();

                                     getActivity().findViewById(R.id.action_new_game).setVisibility(View.VISIBLE);
                                 }
                             }
                    , 1000);
        }else{
            // After one second the neutral background returns, the mark is removed and the text is
            // cleared; through the watcher, clearing also disables check and hides the clear
            // button.
            view.postDelayed(new Runnable() {
                                 @Override
                                 public void run() {
                                     int paddingRight = answerField.getPaddingRight();
                                     int paddingLeft  = answerField.getPaddingLeft();
                                     answerField.setBackgroundResource(R.drawable.alphabet_soup_input);
                                     answerField.setPadding(paddingLeft, 0, paddingRight, 0);
                                     answerField.setText("");
                                     winStateImage.setBackgroundResource(0);

                                 }
                             }
                    , 1000);
            // The solution button stays disabled for the same second as the wrong-answer feedback.
            solutionButton.setEnabled(false);
            solutionButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    solutionButton.setEnabled(true);
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.findViewById(R.id.action_new_game).setVisibility(View.VISIBLE);
                    }
                }
            }, 1000);
        }
    }

    public void showSolution(final View button) {
        // gameOver must be true before showFinishedState, because its setText runs updateButtons,
        // which then keeps check disabled.
        gameOver = true;
        setKeyboardVisible(false);
        showFinishedState();
        // A second hide runs after 300 ms in case the field took focus back, since updateButtons
        // requests focus. Any exception in this runnable is ignored.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try{
                    if (answerField.isFocused()){
                        setKeyboardVisible(false);
                    }
                } catch(Exception e){

                }
            }
        }, 300);

    }

    public void clearAnswer(final View view){
        answerField.setText("");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys match the ones loadState reads. quest_num is stored as a Serializable
        // Integer, and getInt still reads it because the bundle keeps it as an Integer object.
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("question", questionTexts);
        outState.putStringArrayList("answer", answerTexts);
        outState.putStringArray("answers", answerArray);
        outState.putBoolean("isGameOver", gameOver);
        outState.putSerializable("waytranslations", wayTranslations);
        outState.putSerializable("translates", translations);
        outState.putSerializable("questions", questionArray);
        outState.putSerializable("quest_num", questionIndex);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.check_button:
                checkAnswer(v);
                // Check stays disabled after each check until the next text change enables it
                // again.
                checkButton.setEnabled(false);
                break;
            case R.id.solution_button:
                showSolution(v);
                break;
            case R.id.clear_button:
                clearAnswer(v);
                break;
            default:
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The keyboard is shown only in portrait and only for an unfinished game.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            if(!gameOver){
                setKeyboardVisible(true);

            } else {
                setKeyboardVisible(false);
            }
        }else{
            setKeyboardVisible(false);
        }

    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The empty field uses a screen-relative size computed with integer division: with
        // shortSide 1080, a tablet gets 30px and a phone 43px. Non-empty text uses the
        // answer_text_size dimension.
        if(TextUtils.isEmpty(s)){
            float textSize = (float)(shortSide/35);
            if(DeviceHelper.isTablet() == false){
                textSize = shortSide/25;
            }
            answerField.setTextSize(COMPLEX_UNIT_PX,textSize );
        }else{
            answerField.setTextSize(COMPLEX_UNIT_PX, getActivity().getResources().getDimension(R.dimen.answer_text_size));
        }

    }

    // Focus to AnswerField
    @Override
    public void onResume(){
        super.onResume();
        // Focus returns to the field each time the fragment resumes.
        answerField.requestFocus();
    }
}
