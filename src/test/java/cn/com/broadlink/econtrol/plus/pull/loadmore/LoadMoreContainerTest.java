/*
 * Builds a LoadMoreListViewContainer around a ListView in code, so onFinishInflate is called by
 * hand. It then counts onLoadMore calls made by clicking the footer view. Each
 * loadMoreFinish(false, true) arms one more load, while loadMoreFinish(false, false) leaves later
 * clicks without effect.
 */
package cn.com.broadlink.econtrol.plus.pull.loadmore;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The next page is asked for only while more pages remain and none is loading.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LoadMoreContainerTest {

    @Test
    public void loadsNextPageOnlyWhenMoreRemainAndNoneIsLoading() {
        LoadMoreListViewContainer container = new LoadMoreListViewContainer(RuntimeEnvironment.getApplication());
        container.addView(new ListView(RuntimeEnvironment.getApplication()));
        container.onFinishInflate();
        View footer = new View(RuntimeEnvironment.getApplication());
        container.setLoadMoreView(footer);
        final int[] loads = new int[1];
        container.setLoadMoreHandler(new LoadMoreHandler() {
            @Override
            public void onLoadMore(LoadMoreContainer loadMoreContainer) {
                loads[0]++;
            }
        });

        // Before any loadMoreFinish, a footer click asks for nothing.
        footer.performClick();
        assertEquals(0, loads[0]);

        container.loadMoreFinish(false, true);
        // Two clicks after one loadMoreFinish(false, true) give a single load, because the second
        // click comes while that load has not been finished.
        footer.performClick();
        footer.performClick();
        assertEquals(1, loads[0]);

        container.loadMoreFinish(false, true);
        footer.performClick();
        assertEquals(2, loads[0]);

        // With the second argument false the next click loads nothing, and the count stays at 2.
        container.loadMoreFinish(false, false);
        footer.performClick();
        assertEquals(2, loads[0]);
    }
}
