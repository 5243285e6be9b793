/*
 * Client entry point. It registers the server-to-client HUD payload and the client-to-server
 * action payload, passes incoming HUD data to FightState.parse, and clears every fight module on
 * disconnect and on join. It then loads config and portrait data, initializes the input, effect,
 * emote and projectile modules, and attaches their handlers to the start and end of each client
 * tick. Every screen gets an after-render hook that draws the bar and cursor, and chat screens
 * offer left clicks to the fight HUD first.
 */
package ignis.fight;

import ignis.fight.anim.FightEmoteStep;
import ignis.fight.anim.FightItemStates;
import ignis.fight.fx.SpellFx;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenMouseEvents;
import net.fabricmc.fabric.api.event.client.player.ClientPreAttackCallback;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;

/**
 * Точка входа клиента: регистрирует пакеты, события подключения, HUD и тики.
 */
public final class FightClient implements ClientModInitializer {
    /**
     * Shared by disconnect and join, so a new session starts without the previous fight's data in
     * these modules.
     */
    private static void resetAll() {
        FightState.reset();
        FightHeads.clear();
        FightFx.reset();
        FightEmotes.reset();
        SpellFx.reset();
        FightThrown.reset();
        FightFloats.reset();
        FightEndPanel.reset();
    }

    @Override
    public void onInitializeClient() {
        // The payload type is registered before a receiver is attached for HudPayload.
        PayloadTypeRegistry.playS2C().register(HudPayload.ID, HudPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(ActPayload.ID, ActPayload.CODEC);
        ClientPlayNetworking.registerGlobalReceiver(HudPayload.ID,
                (payload, ctx) -> FightState.parse(payload.data()));
        // При отключении и входе на сервер сбрасываем всё состояние боя.
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> c.execute(FightClient::resetAll));
        // Disconnect hands the reset to the client executor, while join runs it inline.
        ClientPlayConnectionEvents.JOIN.register((h, s, c) -> resetAll());
        HudRenderCallback.EVENT.register(FightHud::render);
        // Config loads here, before any tick handler can read its fields.
        FightConfig.load();
        FightProject.init();
        FightPortrait.load();
        FightInput.register();
        // FightInput.onAttack's boolean becomes the callback's answer for this attack press.
        ClientPreAttackCallback.EVENT.register((c, p, n) -> FightInput.onAttack(c));
        FightRp.init();
        // Input runs at tick start; effects, end panel and cursor sync run at tick end in
        // registration order.
        ClientTickEvents.START_CLIENT_TICK.register(FightInput::tick);
        SpellFx.init();
        FightEmotes.init();
        FightItemStates.init();
        FightFloats.init();
        ClientTickEvents.END_CLIENT_TICK.register(FightFx::tick);
        ClientTickEvents.END_CLIENT_TICK.register(FightEmotes::tick);
        ClientTickEvents.END_CLIENT_TICK.register(FightEmoteStep::tick);
        FxShots.init();
        ClientTickEvents.END_CLIENT_TICK.register(FxShots::tick);
        ClientTickEvents.END_CLIENT_TICK.register(FightThrown::tick);
        ClientTickEvents.END_CLIENT_TICK.register(FightTactical::calmNausea);
        ClientTickEvents.END_CLIENT_TICK.register(FightEndPanel::tick);
        ClientTickEvents.END_CLIENT_TICK.register(FightHud::syncCursor);
        // После рендера любого экрана дорисовываем бар и курсор; в чате левый клик сначала
        // получает HUD боя.
        ScreenEvents.AFTER_INIT.register((c, s, w, h) -> {
            // Registered per screen instance on init, so every screen draws these after its own
            // render.
            ScreenEvents.afterRender(s).register((sc, ctx, mx, my, td) -> {
                FightBar.drawLate(ctx);
                FightHud.drawLateCursor(ctx);
            });
            // A false result from allowMouseClick blocks the click, so a left click (button 0)
            // taken by FightHud.click never reaches chat; other buttons always pass.
            if (FightScreens.isChat(s))
                ScreenMouseEvents.allowMouseClick(s).register(
                        (sc, mx, my, b) -> b != 0 || !FightHud.click(mx, my));
        });
    }
}
