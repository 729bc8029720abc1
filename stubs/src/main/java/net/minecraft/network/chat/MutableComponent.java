// Stand-in for Minecraft's MutableComponent: literal text or a translation key with arguments, plus a style set in place.
package net.minecraft.network.chat;

import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.locale.Language;

public final class MutableComponent implements Component {
    private static final Pattern PLACEHOLDER = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String literal;
    private final String key;
    private final Object[] args;
    private Style style = Style.EMPTY;

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public MutableComponent withStyle(UnaryOperator<Style> styler) {
        this.style = styler.apply(this.style);
        return this;
    }

    public MutableComponent withColor(int rgb) {
        return withStyle(style -> style.withColor(rgb));
    }

    @Override
    public Style getStyle() {
        return this.style;
    }

    @Override
    public String getString() {
        if (this.key == null) {
            return this.literal;
        }
        String template = Language.getInstance().getOrDefault(this.key);
        String filled = fill(template);
        return filled == null ? template : filled;
    }

    // Fills %s (next argument), %N$s (argument N) and %% into the template; null when the template does not fit the arguments.
    private String fill(String template) {
        StringBuilder out = new StringBuilder();
        Matcher matcher = PLACEHOLDER.matcher(template);
        int next = 0;
        int end = 0;
        while (matcher.find()) {
            out.append(template, end, matcher.start());
            end = matcher.end();
            String conversion = matcher.group(2);
            if (conversion.equals("%") && matcher.group(1) == null) {
                out.append('%');
                continue;
            }
            if (!conversion.equals("s")) {
                return null;
            }
            int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
            if (index < 0 || index >= this.args.length) {
                return null;
            }
            Object arg = this.args[index];
            out.append(arg instanceof Component component ? component.getString() : String.valueOf(arg));
        }
        out.append(template.substring(end));
        return out.toString();
    }
}
