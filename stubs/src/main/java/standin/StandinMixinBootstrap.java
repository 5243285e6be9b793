// Stand-in for Fabric Loader's mixin service bootstrap: names the stand-in mixin service.
package standin;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public final class StandinMixinBootstrap implements IMixinServiceBootstrap {
    @Override public String getName() { return "Stand-in"; }

    @Override public String getServiceClassName() { return StandinMixinService.class.getName(); }

    @Override public void bootstrap() {}
}
