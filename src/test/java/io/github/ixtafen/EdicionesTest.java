/*
 * Checks the Ediciones lookups: by id, by xex hash, the fallback to the principal edition and
 * which hashes count as foreign.
 */
package io.github.ixtafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EdicionesTest {
    @Test
    public void buscaPorIdYPorHuellaYCaeEnLaPrincipal() {
        Context ctx = RuntimeEnvironment.getApplication();
        Ediciones.Edicion usa = Ediciones.porId("usa");
        assertEquals("USA", usa.nombre(ctx));
        // porId("kor") gives the same object as principal().
        assertSame(Ediciones.principal(), Ediciones.porId("kor"));
        assertEquals("pal_es", Ediciones.principal().id);
        assertTrue(Ediciones.nombres(ctx).startsWith("PAL España / USA / Japón / PAL Alemania"));
        assertTrue(Ediciones.varias());

        // deXex finds an edition by its hash; empty or null gives null instead of a fallback.
        assertSame(usa, Ediciones.deXex(usa.xex));
        assertNull(Ediciones.deXex(""));
        assertNull(Ediciones.deXex(null));
        assertSame(usa, Ediciones.paraJugar(usa.xex));
        // "0123" matches no edition, so paraJugar falls back to the principal one.
        assertSame(Ediciones.principal(), Ediciones.paraJugar("0123"));

        // ajena is true only for a real hash that matches no edition; "-" (no xex) and "" are not
        // foreign.
        assertTrue(Ediciones.ajena("0123"));
        assertFalse(Ediciones.ajena(usa.xex));
        assertFalse(Ediciones.ajena("-"));
        assertFalse(Ediciones.ajena(""));
    }
}
