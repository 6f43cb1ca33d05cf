/*
 * Holds one quiz question's number, its correct option as text, the option chosen and whether that
 * choice was right, and lets the list travel between activities as a Parcelable.
 */
package app.wb.com.wbapp;

import android.os.Parcel;
import android.os.Parcelable;

public class Question implements Parcelable {
	String quesNo;
	String answer;
	/**
	 * The activity treats 0 as not yet answered and 1 to 4 as the option picked.
	 */
	int choosedOption;
	/**
	 * Set to 1 for a correct choice and 0 otherwise.
	 */
	int correctStatus;
	
	public Question(String quesNo, String answer, int choosedOption, int correctStatus) {
		this.quesNo = quesNo;
		this.answer = answer;
		this.choosedOption = choosedOption;
		this.correctStatus = correctStatus;
	}
	
	/**
	 * Reads fields in the same order that writeToParcel writes them, so changing one order without
	 * the other mixes up the values.
	 */
	public Question(Parcel p) {
		quesNo = p.readString();
		answer = p.readString();
		choosedOption = p.readInt();
		correctStatus = p.readInt();
	}
	
	public String getQuesNo() {
		return quesNo;
	}
	
	public String getAnswer() {
		return answer;
	}
	
	public int getChoosedOption() {
		return choosedOption;
	}
	
	public int getCorrectStatus() {
		return correctStatus;
	}
	
	public void setChoosedOption(int choosedOption) {
		this.choosedOption = choosedOption;
	}
	
	public void setCorrectStatus(int correctStatus) {
		this.correctStatus = correctStatus;
	}
	
	public static final Parcelable.Creator<Question> CREATOR = new Parcelable.Creator<Question>() {
        public Question createFromParcel(Parcel in) {
             return new Question(in);
        }

        public Question[] newArray(int size) {
             return new Question[size];
        }
    };

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(quesNo);
		dest.writeString(answer);
		dest.writeInt(choosedOption);
		dest.writeInt(correctStatus);
	}
}
