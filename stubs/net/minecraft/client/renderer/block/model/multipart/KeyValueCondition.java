/* Stand-in for Minecraft 1.20.1 (not the real game): only the members this mod calls. */
package net.minecraft.client.renderer.block.model.multipart;

import com.google.common.base.Splitter;

import java.util.function.Predicate;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public class KeyValueCondition implements Condition {
    private static final Splitter f_111934_ = Splitter.on('|').omitEmptyStrings();
    private final String f_111935_;
    private final String f_111936_;

    public KeyValueCondition(String key, String value) {
        this.f_111935_ = key;
        this.f_111936_ = value;
    }

    /** Matches any of the |-separated values, or none of them after a leading '!'. */
    @Override
    public Predicate<BlockState> m_7289_(StateDefinition<Block, BlockState> definition) {
        Property<?> property = definition.m_61081_(f_111935_);
        if (property == null) throw new RuntimeException("Unknown property '" + f_111935_ + "' on '" + definition.m_61091_() + "'");
        boolean inverted = f_111936_.startsWith("!");
        var values = f_111934_.splitToList(inverted ? f_111936_.substring(1) : f_111936_);
        // The game throws on an empty value list or on a value the property cannot parse; in this
        // stub such values just never match.
        return state -> inverted != values.stream().anyMatch(v -> property.m_6215_(v).map(state.m_61148_().get(property)::equals).orElse(false));
    }
}
