/*
 * One finding from reading a config file. error separates errors from warnings, line is shown only
 * when positive, and args fill {0}, {1} and so on in the message named by key. hasErrors returns
 * true at the first error; toString gives e.g. ai.yml:12 bad_json providers.x.extra_json.
 */
package io.github.zalmevia.darikchatmanager.config;

/** A problem found while reading a config file. */
public final class ConfigProblem {

    public final String file;
    public final boolean error;
    public final int line;
    /** Message key under config_problem. */
    public final String key;
    public final String[] args;

    public ConfigProblem(String file, boolean error, int line, String key, String... args) {
        this.file = file;
        this.error = error;
        this.line = line;
        this.key = key;
        this.args = args;
    }

    public static boolean hasErrors(Iterable<ConfigProblem> problems) {
        for (ConfigProblem problem : problems) {
            if (problem.error) return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return file + (line > 0 ? ":" + line : "") + " " + key + " " + String.join(", ", args);
    }
}
