/*
 * Carries one FAQ entry between components as a Parcelable; instances come only from create or
 * from CREATOR reading a parcel.
 */
package com.torvibex.container.restorepurchasesfaq;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A question of the restore FAQ with its answer (HTML) and kind: 16 in-app, 32 standalone, 48
 * registration code.
 */
public class AnswerContent implements Parcelable {
    public final String question;
    public final String answer;
    public final byte type;

    private AnswerContent(String question, String answer, byte type) {
        this.question = question;
        this.answer = answer;
        this.type = type;
    }

    public static AnswerContent create(String question, String answer, byte type) {
        return new AnswerContent(question, answer, type);
    }

    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order is question, answer, type; createFromParcel reads in that same order, so
        // both must change together.
        out.writeString(question);
        out.writeString(answer);
        out.writeByte(type);
    }

    public static final Creator<AnswerContent> CREATOR = new Creator<AnswerContent>() {
        @Override
        public AnswerContent createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads follow the write order.
            return new AnswerContent(in.readString(), in.readString(), in.readByte());
        }

        @Override
        public AnswerContent[] newArray(int size) {
            return new AnswerContent[size];
        }
    };
}
