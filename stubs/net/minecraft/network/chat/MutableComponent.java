/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.network.chat;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;

import com.google.gson.Gson;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private static Map<String, String> language;
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = new Style(null, false, false, null);

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(text != null ? text : translate());
        for (Component sibling : siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    /** The en_us text of every assets/NAMESPACE/lang/en_us.json on the classpath; the key when absent. */
    private String translate() {
        String pattern = lang().getOrDefault(key, key);
        Object[] plain = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            plain[i] = args[i] instanceof Component c ? c.getString() : args[i];
        }
        // The game substitutes only %s, %n$s and %% and falls back to the raw key on a bad
        // pattern, while String.format here takes other conversions and throws on mismatches.
        return String.format(Locale.ROOT, pattern, plain);
    }

    @SuppressWarnings("unchecked")
    private static synchronized Map<String, String> lang() {
        if (language == null) {
            language = new HashMap<>();
            try {
                Enumeration<URL> packs = MutableComponent.class.getClassLoader().getResources("pack.mcmeta");
                while (packs.hasMoreElements()) {
                    String root = packs.nextElement().toString().replaceFirst("pack\\.mcmeta$", "");
                    // Only these two namespaces' en_us files are read, once per run, while the
                    // game reads every namespace in the selected language.
                    for (String ns : new String[]{"minecraft", "furiamemory"}) {
                        try (InputStream in = new URL(root + "assets/" + ns + "/lang/en_us.json").openStream()) {
                            language.putAll(new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Map.class));
                        } catch (java.io.IOException absent) {
                        }
                    }
                }
            } catch (java.io.IOException ignored) {
            }
        }
        return language;
    }

    /** withStyle */
    public MutableComponent m_130940_(ChatFormatting format) {
        style = style.apply(format);
        return this;
    }

    /** withStyle */
    public MutableComponent m_130944_(ChatFormatting... formats) {
        for (ChatFormatting format : formats) {
            m_130940_(format);
        }
        return this;
    }

    /** withStyle */
    public MutableComponent m_130938_(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    /** append */
    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }
}
