package com.mivorio.dev331365.app807481;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio326859Test {
    private ScreenDriver driver;
    private ActivityController<Audio326859> controller;
    private Audio326859 screen;

    @Before
    public void open() throws Exception {
        driver = new ScreenDriver();
        controller = Robolectric.buildActivity(Audio326859.class).setup();
        screen = controller.get();
        driver.drain();
    }

    @After
    public void close() {
        driver.stop();
    }

    @Test
    public void showsItsTrackList() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(5, list.getAdapter().getItemCount());
    }
}
