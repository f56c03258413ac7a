package com.vaadin.copilot.rewriter;

import java.io.File;
import java.util.Arrays;
import java.util.Optional;

/** The languages of the source files that components can be declared in. */
public enum SourceLanguage {
    JAVA(".java"), KOTLIN(".kt");

    private final String fileEnding;

    SourceLanguage(String fileEnding) {
        this.fileEnding = fileEnding;
    }

    /**
     * Detects the language of a source file by the ending of its name.
     *
     * @return the language, or empty when the ending is not one of a known language
     */
    public static Optional<SourceLanguage> forFile(File file) {
        return Arrays.stream(values()).filter(language -> file.getName().endsWith(language.fileEnding)).findFirst();
    }
}
