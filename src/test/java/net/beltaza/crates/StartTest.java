package net.beltaza.crates;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 1 and the smoke test: SKCrates starts from its plugin.yml and lists its crates. */
class StartTest extends ServerHarness {

    @Test
    void startsAndListsTheExampleCrates() {
        assertTrue(server.output().contains("SKCrates ready - 3 crates, 0 blocks bound."), server.output());
        String list = run("crates list");
        assertTrue(list.contains("normal") && list.contains("special") && list.contains("gold"), list);
    }
}
