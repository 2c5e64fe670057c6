/*
 * Turns a text field into a keypad-driven note editor: inputKey plays the sound mapped to each key
 * and writes it into the text, using "(00)" for the double-zero key, line breaks and "<digits>"
 * speed tags. Recording walks through the existing text token by token. resetTiming or
 * beginEditing load the pending tokens, each recordKey call stores the gap since the previous
 * press in playTimes and types the next token, and stopEditing ends it. startPlayback and
 * startPlaybackAt run playback on a thread kept in app.playThread, clearing stopRequested first,
 * and reverseTags flips the text and plays it from the start. The activity, title bar and
 * application are taken from the context in init.
 */
package com.zenrenor.app.MusiCalculator.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.EditText;

import com.zenrenor.app.MusiCalculator.MainActivity;
import com.zenrenor.app.MusiCalculator.MainApplication;
import com.zenrenor.app.MusiCalculator.R;
import com.zenrenor.support.app.TitleBar;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class MyEditText extends EditText{

	/**
	 * mode selects the text size in setMode; position is the text offset of the next token to
	 * highlight while recording.
	 */
	private int mode,position;
	
	boolean inSpeedTag;
	
	private boolean editing;
	
	/**
	 * Wall-clock time in ms of the last recorded press, so each stored value is the gap since the
	 * previous press.
	 */
	private long lastTime;
	
	/**
	 * Text still to be recorded, with "(00)" turned into "^" and line breaks into "#" so each
	 * token is one character.
	 */
	private StringBuilder pending;
	
	/**
	 * Slot in playTimes that the next recorded gap is written to.
	 */
	private int index;
	
	/**
	 * Holds the app's edit mode as it was when recording began; stopEditing puts it back.
	 */
	private boolean keepScreenOn;
	
	/**
	 * Gaps in ms between tokens, one per token; null until parsePlayTimes or resetTiming creates
	 * it.
	 */
	ArrayList playTimes;
	
	/**
	 * Text as it was before the last reversal, kept only when resetAfterReverse is on.
	 */
	String savedText=null;
	public String cachedText;
	
	/**
	 * Cleared before each playback thread starts; being static, it is shared by all instances.
	 */
	static boolean stopRequested;
	
	MainApplication app;
	/**
	 * Static, so every instance shares the activity and title bar set by the most recent init.
	 */
	static MainActivity mainActivity;
	static TitleBar titleBar;

	public MyEditText(Context context,AttributeSet attrs,int defStyle) {
		super(context,attrs,defStyle);
		init();
	}

	public MyEditText(Context context,AttributeSet attrs) {
		super(context,attrs);
		init();
	}

	public MyEditText(Context context) {
		super(context);
		init();
	}
	
	final void postRefresh(){
		// Runs the refresh on the UI thread, so it can be called from the playback threads.
		mainActivity.runOnUiThread(new RefreshRunnable(this));
	}
	
	// In the pending text "^" stands for "(00)" and "#" for a line break
	private String nextToken(){
		// Returns the next token to type and selects it; "em" means nothing is left. When the
		// token taken is the last one, it is typed here at once and "em" is returned instead, so
		// recordKey stops without typing it a second time.
		String res="em";
		if(pending.length()==0){
			setSelection(length());
		}else{
			res=pending.substring(0,1);
			pending.delete(0,1);
			int start=position;
			switch(res){
				case "^":
					res="00";
					// A "(00)" token spans four characters of the real text.
					position+=4;
					break;
				case "#":
					position+=2;
					// A line break never counts as a token: position moves on and the following
					// token is taken instead.
					return nextToken();
				default:
					++position;
			}
			// Otherwise the token just taken stays selected from start to position, so the
			// inputKey call in recordKey writes it over itself and the caret moves past it.
			if(pending.length()==0){
				inputKey(res);
				setSelection(length());
				res="em";
			}else setSelection(start,position);
		}
		return res;
	}
	
	public void clearPlayTimes(){
		playTimes.clear();
	}
	
	/**
	 * Resumes recording from text offset pos and overwrites stored gaps from the matching slot
	 * onward, so playTimes must already exist. Returns false with a toast when the slot is past
	 * the stored ones, e.g. index 4 with only 4 stored times.
	 */
	public boolean beginEditing(int pos){
		lastTime=System.currentTimeMillis();
		position=pos;
		pending=new StringBuilder(getText().subSequence(pos,length()).toString().replace("(00)","^").replace("\n","#"));
		// The index counts tokens before pos with line breaks dropped and "(00)" counted once,
		// e.g. "12(00)\n3" gives 4; for pos 0 it is 0.
		if(pos>0)index=getText().subSequence(0,pos).toString().replace("\n","").replace("(00)","^").length();
		else index=0;
		if(index>=playTimes.size()){
			app.showToast(String.format(mainActivity.getString(R.string.err_out_of_range),playTimes.size()),1);
			return false;
		}
		keepScreenOn=app.isEditMode();
		editing=true;
		return true;
	}
	
	/**
	 * Parses comma-separated millisecond gaps, e.g. "120,80" gives [120, 80]. playTimes is
	 * replaced before parsing, so on a bad entry such as "120,x" it keeps the entries read so far
	 * while a dialog reports the error and false is returned. Null or empty input returns false
	 * and leaves playTimes as it was.
	 */
	public boolean parsePlayTimes(String input){
		if(input==null||input.length()==0)return false;
		try{
			playTimes=new ArrayList();
			if(input.contains(",")){
				for(String t:input.split(",")){
					playTimes.add(Integer.parseInt(t));
				}
			}else{
				playTimes.add(Integer.parseInt(input));
			}
		}catch(Exception e){
			e.printStackTrace();
			com.zenrenor.support.app.MessageDialog dialog=new com.zenrenor.support.app.MessageDialog(getContext());
			dialog.setTitleText(R.string.something_wrong);
			dialog.setMessageText(R.string.err_invalid_data);
			dialog.setPositiveButton(R.string.operation_finish,null,true);
			dialog.show();
			return false;
		}
		return true;
	}
	
	/**
	 * Starts recording over from the first token with an empty list of gaps.
	 */
	public void resetTiming(){
		pending=new StringBuilder(getText().toString().replace("(00)","^").replace("\n","#"));
		position=index=0;
		playTimes=new ArrayList();
		lastTime=System.currentTimeMillis();
		editing=true;
		keepScreenOn=app.isEditMode();
	}
	
	/**
	 * While recording, each press stores the gap since the previous press at index, e.g. presses
	 * at 1000 and 1350 ms store 350. The pressed key is then swapped for the next token of the
	 * text, so the text decides what is typed, not the button. Outside recording the key is typed
	 * as given.
	 */
	public void recordKey(String key){
		if(editing&&pending.length()>0){
			app.setEditMode(false);
			long time=System.currentTimeMillis();
			if(index<playTimes.size()){
				playTimes.set(index,(int)(time-lastTime));
			}else{
				playTimes.add((int)(time-lastTime));
			}
			lastTime=time;
			key=nextToken();
			// "em" means the last token was already typed by nextToken, so recording ends here
			// without typing it again.
			if(key.equals("em")){
				stopEditing();
				mainActivity.showMessage(0,hasPlayTimes()?R.string.edit_play_time_data:R.string.no_play_time_data);
				return;
			}
			++index;
		}
		inputKey(key);
	}
	
	/**
	 * Refuses to start on empty text, while playback is running, or with no gaps recorded.
	 */
	public boolean startPlayback(int period){
		if(length()==0||app.isPlaying()||playTimes==null||playTimes.size()==0)return false;
		stopRequested=false;
		if(app.isKeepScreenOn())mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		app.playThread=new Thread(new PlayRunnable(this,period));
		app.playThread.start();
		return true;
	}
	
	public void stopEditing(){
		editing=false;
		app.setEditMode(keepScreenOn);
	}
	
	/**
	 * Unlike startPlayback, this needs no recorded gaps and starts from text offset pos.
	 */
	public boolean startPlaybackAt(int pos){
		if(app.isPlaying())return false;
		stopRequested=false;
		if(app.isKeepScreenOn())mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		app.playThread=new Thread(new SpeedPlayRunnable(this,pos));
		app.playThread.start();
		return true;
	}
	
	public boolean hasPlayTimes(){
		return playTimes!=null&&!playTimes.isEmpty();
	}
	
	public boolean isInSpeedTag() {
		return inSpeedTag;
	}
	
	/**
	 * Checks whether the selection lies inside a speed tag "<digits>". It returns {digit start,
	 * index of the closing bracket, speed}, with speed -1 when the digits don't parse, or null
	 * otherwise. E.g. for "12<90>34" with the caret at 4, ">" is found at 5 with no "<" before it,
	 * the last "<" before the caret gives a start of 3, and the result is {3, 5, 90}.
	 */
	public int[] findSpeedTag() {
		inSpeedTag=false;
		int curPos=getSelectionStart();
		String text=getText().toString();
		int nextEnd=text.indexOf(">",curPos);
		int nextStart=text.indexOf("<",curPos);
		if(nextEnd>0&&(nextStart==-1||nextEnd<nextStart)){
			String r=text.substring(0,curPos);
			int lastStart=r.lastIndexOf("<")+1;
			// lastStart and lastEnd point one past their brackets, so a missing bracket gives 0.
			int lastEnd=r.lastIndexOf(">")+1;
			
			if(lastStart>0&&(lastEnd==-1||lastStart>lastEnd)){
				if(curPos>=lastStart&&curPos<=nextEnd&&getSelectionEnd()>=lastStart&&getSelectionEnd()<=nextEnd){
					inSpeedTag=true;
					int speed=-1;
					try{
						speed=Integer.parseInt(text.substring(lastStart,nextEnd));
					}catch(NumberFormatException e){
						e.printStackTrace();
					}
					return new int[]{lastStart,nextEnd,speed};
				}
			}
		}
		return null;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
	}
	
	public void startBackgroundTask() {
		new Thread(new LoopRunnable(this)).start();
	}

	public void setInSpeedTag(boolean inSpeedTag) {
		this.inSpeedTag = inSpeedTag;
	}

	public int getMode() {
		return mode;
	}

	/**
	 * Only modes 0 and 1 change the text size, scaled by the display scale; other values are just
	 * stored.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		if(mode==0){
			setTextSize(48.0F * app.displayScale);
		}else if(mode==1){
			setTextSize(64.0F * app.displayScale);
		}
	}
	
	/**
	 * Reverses the text, then starts playback at offset 0. Tags are written from last to first,
	 * each followed by the reversed text that came after it, then the reversed text before the
	 * first tag, and parentheses swap so "(00)" stays readable. E.g. "1(00)<90>23" becomes
	 * "<90>32(00)1".
	 */
	public boolean reverseTags() {
		if(app.resetAfterReverse)savedText=getText().toString();
		StringBuilder s=new StringBuilder(getText().toString());
		StringBuilder n=new StringBuilder();
		StringBuilder r=new StringBuilder();
		int vs=s.lastIndexOf("<");
		int ve=s.lastIndexOf(">");
		// The loop stops at a "<" that comes after the last ">", and the rest is then reversed as
		// plain text.
		while(vs!=-1&&ve!=-1&&vs<ve){
			r.append(s.substring(vs, ve+1));
			n.append(s.substring(ve+1, s.length()));
			n.reverse();
			r.append(n);
			n.delete(0, n.length());
			s.delete(vs, s.length());
			vs=s.lastIndexOf("<");
			ve=s.lastIndexOf(">");
		}
		if(s.length()>0){
			r.append(s.reverse());
			s.delete(0, s.length());
		}
		// The swap goes through "l" as a placeholder so "(" and ")" can trade places.
		setText(r.toString().replace("(", "l").replace(")", "(").replace("l", ")"));
		return startPlaybackAt(0);
	}
	
	/**
	 * Turns off the soft keyboard on focus through reflection, trying a second method name if the
	 * first fails; if both fail, only stack traces are printed. The context must be a
	 * MainActivity.
	 */
	private void init(){
		try{
			Method m=EditText.class.getMethod("setShowSoftInputOnFocus",boolean.class);
			m.setAccessible(true);
			m.invoke(this,false);
		}catch(Exception e){
			e.printStackTrace();
			try{
				Method m=EditText.class.getMethod("setSoftInputShownOnFocus",boolean.class);
				m.setAccessible(true);
				m.invoke(this,false);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		setOnLongClickListener(new LongPressListener(this));
		mainActivity=(MainActivity)getContext();
		titleBar=mainActivity.getTitleBar();
		app=(MainApplication)mainActivity.getApplication();
	}
	
	/**
	 * Plays the key's sound and, when input recording is on and nothing is playing, writes the key
	 * over the selection.
	 */
	private void inputKey(String key){
		boolean textModified=false;
		// Inside a speed tag in edit mode, only digits, "00" and backspace act, editing the tag's
		// number; all other keys do nothing.
		if(inSpeedTag&&!app.isPlaying()&&app.isEditMode()){
			int pos1=getSelectionStart();
			int pos2=getSelectionEnd();
			switch(key){
				case "0":
					textModified=true;
					getText().replace(pos1,pos2,key);
					break;
				case "1":
					textModified=true;
					getText().replace(pos1,pos2,key);
					break;
				case "2":
					textModified=true;
					getText().replace(pos1,pos2,key);
					break;
				case "3":
					textModified=true;
					getText().replace(pos1,pos2,key);
					break;
				case "4":
					textModified=true;
					getText().replace(pos1,pos2,key);
					break;
				case "5":
					textModified=true;
					getText().replace(pos1,pos2,key);
					break;
				case "6":
					textModified=true;
					getText().replace(pos1,pos2,key);
					break;
				case "7":
					textModified=true;
					getText().replace(pos1,pos2,key);
					break;
				case "8":
					textModified=true;
					getText().replace(pos1,pos2,key);
					break;
				case "9":
					textModified=true;
					getText().replace(pos1,pos2,key);
					break;
				case "00":
					textModified=true;
					getText().replace(pos1,pos2,key);
					break;
				case "←":
					if(pos1==pos2){
						// Deleting the "<" also removes the character after the caret, if there is
						// one, and leaves tag mode.
						if(getText().toString().substring(pos1-1,pos1).equals("<")){
							int end=pos2<(length())?pos2+1:pos2;
							getText().delete(pos1-1,end);
							inSpeedTag=false;
						}else{
							getText().delete(pos1-1,pos2);
						}
					}
					else getText().delete(pos1,pos2);
					break;
			}
			if(textModified){
				pos1=getSelectionEnd();
				setSelection(pos1);
			}
		}else if(key.equals(".")){
			// ".", "×" and "÷" use the sounds named dot, mul and div; without its sound "." still
			// inserts a space, while "×" and "÷" do nothing.
			if(app.sounds.containsKey("dot")){
				app.playSound("dot",1,1,1,0);
				if(app.recordInput&&!app.isPlaying()){
					int pos1=getSelectionStart();
					int pos2=getSelectionEnd();
					getText().replace(pos1,pos2,key);
				}
			}else if(app.recordInput&&!app.isPlaying()){
				int pos1=getSelectionStart();
				int pos2=getSelectionEnd();
				getText().replace(pos1,pos2," ");
			}
		}else if(key.equals("×")){
			if(app.sounds.containsKey("mul")){
				app.playSound("mul",1,1,1,0);
				if(app.recordInput&&!app.isPlaying()){
					int pos1=getSelectionStart();
					int pos2=getSelectionEnd();
					getText().replace(pos1,pos2,key);
				}
			}
		}else if(key.equals("÷")){
			if(app.sounds.containsKey("div")){
				app.playSound("div",1,1,1,0);
				if(app.recordInput&&!app.isPlaying()){
					int pos1=getSelectionStart();
					int pos2=getSelectionEnd();
					getText().replace(pos1,pos2,key);
				}
			}
		}else{
			if(app.sounds.containsKey(key)){
				app.playSound(key,1,1,1,0);
				if(app.recordInput&&!app.isPlaying()){
					int pos1=getSelectionStart();
					int pos2=getSelectionEnd();
					// The double-zero key is stored in the text as "(00)".
					if(key.equals("00")){
						key="("+key+")";
					}
					getText().replace(pos1,pos2,key);
				}
			}else{
				switch(key){
					case "←":
						if(app.recordInput&&!app.isPlaying()&&getSelectionStart()>0){
							int pos1=getSelectionStart();
							int pos2=getSelectionEnd();
							if(pos1==pos2){
								String text=getText().toString();
								// Backspace removes "(00)" as one unit, and after ">" removes the
								// whole tag back to an unclosed "<", e.g. "1<90>" with the caret
								// at 5 becomes "1"; otherwise it removes one character.
								if(pos1>3&&text.substring(pos1-4,pos1).equals("(00)")){
									getText().delete(pos1-4,pos2);
									pos1-=4;
								}else if(text.substring(pos1-1,pos1).equals(">")){
									String r=text.substring(0,pos1-1);
									int lastStart=r.lastIndexOf("<");
									int lastEnd=r.lastIndexOf(">");
									if(lastStart<=-1||(lastEnd>-1&&lastStart<lastEnd)){
										getText().delete(pos1-1,pos2);
										--pos1;
									}else{
										getText().delete(lastStart,pos1);
										pos1=lastStart;
									}
								}else{
									getText().delete(pos1-1,pos2);
									--pos1;
								}
							}else getText().delete(pos1,pos2);
							setSelection(pos1);
						}
						break;
					// "%" inserts a line break; any other key without a sound inserts a space.
					case "%":
						if(app.recordInput&&!app.isPlaying()){
							int pos1=getSelectionStart();
							int pos2=getSelectionEnd();
							getText().replace(pos1,pos2,"\n");
						}
						break;
					default:
						if(app.recordInput&&!app.isPlaying()){
							int pos1=getSelectionStart();
							int pos2=getSelectionEnd();
							getText().replace(pos1,pos2," ");
						}
				}
			}
		}
		
	}
	
	/**
	 * Reads the private file "cache" once and keeps the result in cachedText. Lines are joined
	 * with line breaks and the last break is dropped, so a file holding "a", "b" and a final break
	 * yields "a", a break, then "b". A missing file returns an empty string without caching it, so
	 * the next call tries again; a read error caches the empty string.
	 */
	public String loadCache(){
		if(cachedText!=null){
			return cachedText;
		}
		StringBuilder res=new StringBuilder();
		try{
			FileInputStream fin=app.openFileInput("cache");
			InputStreamReader in=new InputStreamReader(fin);
			BufferedReader reader=new BufferedReader(in);
			cachedText="";
			try{
				String line;
				while((line=reader.readLine())!=null){
					res.append(line);
					res.append("\n");
				}
				cachedText=res.length()>0?res.substring(0,res.length()-1):"";
				reader.close();
				in.close();
				fin.close();
			}catch(IOException e){
				e.printStackTrace();
			}
			return cachedText;
		}catch(FileNotFoundException e){
			e.printStackTrace();
			return "";
		}
	}
	
}
