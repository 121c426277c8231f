package com.atlassian.upm.test;

import com.atlassian.pageobjects.Page;
import com.atlassian.upm.api.util.Option;

import java.util.Iterator;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Helpers for managing the state of a page object across test cases: which user is logged in and which
 * page parameters are loaded. The page is only reloaded, and the user only logged in again, when needed.
 *
 * The desired user or page parameters can be changed during a test; {@link #reset()} restores the
 * configured ones.
 *
 * Usage:
 *
 * static PageState<MyPage> MY_PAGE = pageState(MyPage.class)
 *                 .withPageParams(MY_ITEM_KEY)
 *                 .asUser(TestUser.SYSADMIN);
 *
 * ...
 * MY_PAGE.prepare();
 * MY_PAGE.changeUser(otherUser);
 * MY_PAGE.getPage();
 * ... // test is run here
 * MY_PAGE.reset();
 * MY_PAGE.getPage(); // now it's sysadmin again
 */
public class PageState<T extends Page>
{
    public static <T extends Page> PageState<T> pageState(Class<T> pageClass)
    {
        return new PageState<T>(pageClass, StateParams.defaults(), Option.<Duration> none());
    }

    private final Class<T> pageClass;
    private final StateParams configuredStateParams;
    private final Option<Duration> loginRefreshInterval;
    
    private boolean prepared = false;
    
    private StateParams desiredStateParams;
    private Option<T> page = Option.none();
    private Option<LoginState> loginState = Option.none();
    private Option<StateParams> loadedState = Option.none();
    
    private PageState(Class<T> pageClass, StateParams config, Option<Duration> loginRefreshInterval)
    {
        this.pageClass = pageClass;
        this.configuredStateParams = config;
        this.loginRefreshInterval = loginRefreshInterval;
        desiredStateParams = config;
    }

    /**
     * Returns a new PageState instance with the same page state as this one except for the specified user.
     * The original instance is not modified.
     */
    public PageState<T> asUser(TestUser newUser)
    {
        return new PageState<T>(pageClass, new StateParams(newUser, configuredStateParams.pageParams), loginRefreshInterval);
    }
    
    /**
     * Returns a new PageState instance with the same page state as this one except for the specified page parameters.
     * The original instance is not modified.
     */
    public PageState<T> withPageParams(Object... newPageParams) {
        return new PageState<T>(pageClass, new StateParams(configuredStateParams.user, newPageParams), loginRefreshInterval);
    }

    /**
     * Returns a new PageState instance with the same page state as this one except for the specified login
     * refresh period; when the PageState is reset, it forgets the last login if that is older than this duration,
     * so that the next load logs in again.
     * 
     * Setting this to {@link Option#none()} disables login refresh.
     * The original instance is not modified.
     */
    public PageState<T> loginRefreshInterval(Option<Duration> newInterval) {
        return new PageState<T>(pageClass, configuredStateParams, newInterval);
    }

    /**
     * Gets the currently loaded instance of the page; loads it if it isn't already in the current state.
     */
    public T getPage() {
        if (!prepared) {
            throw new IllegalStateException("trying to use a PageState that hasn't been initialized yet; " +
                    "make sure it has a @Rule annotation, or @ClassRule if you're using it from within a @ClassRule or @BeforeClass method");
        }
        // The cached page is returned only when both the parameters and the logged-in user still
        // match the desired state; otherwise it is reloaded.
        for (T p: this.page) {
            if (isDesiredStateLoaded() && isLoginStillValid()) {
                return p;
            }
        }
        return reloadAndMaybeLogin(false);
    }
    
    /**
     * Reloads the desired page, possibly logging in again; this is exactly the same as if {@link #getPage()}
     * had been called when the desired page was not in the loaded state.
     */
    public T reload() {
        return reloadAndMaybeLogin(false);
    }
    
    /**
     * Rebinds the page; this does not reload the page or reinitialize the login, but it will return a new
     * Page object based on the current state.
     */
    public T rebind() {
        // Rebinding needs a loaded page in the desired state, because binding does not navigate
        // and would bind to whatever page the browser shows.
        if (page.isDefined() && isLoginStillValid() && isDesiredStateLoaded()) {
            T newPage = UpmUiTestState.getProduct().getPageBinder().bind(pageClass, desiredStateParams.pageParams);
            page = Option.some(newPage);
            return newPage;
        }
        throw new IllegalStateException("tried to rebind page object that hadn't been loaded or didn't have a current login");
    }

    /**
     * Sets the desired user to the specified user at the next loading of the page state.
     * It has no effect on any current page objects that may previously have been returned from {@link #getPage()}.
     */
    public void changeUser(TestUser newUser)
    {
        this.desiredStateParams = new StateParams(newUser, this.desiredStateParams.pageParams);
    }

    /**
     * Sets the desired page parameters to the specified parameters at the next loading of the page state.
     * It has no effect on any current page objects that may previously have been returned from {@link #getPage()}.
     */
    public void changePageParams(Object... newPageParams)
    {
        this.desiredStateParams = new StateParams(this.desiredStateParams.user, newPageParams);
    }
    
    /**
     * Sets this page state to prepared, which means that it can now be used normally.
     */
    public void prepare() {
        // The desired state goes back to the configured one, dropping any changeUser or
        // changePageParams made during the test.
        this.desiredStateParams = configuredStateParams;
        this.prepared = true;
    }
    
    /**
     * Resets to the initial desired user/page state, causing the original target page state to be loaded on
     * the next call to {@link #getPage()}.
     */
    public void reset() {
        prepare();
        // Dropping the page forces the next getPage to reload, but loginState stays so the browser
        // session can be reused without logging in again.
        this.page = Option.none();
        // This must run after prepare so the expiry check sees the restored desired state; only an
        // expired login is forgotten here.
        checkLoginExpiration();
    }
    
    /**
     * Same as {@link #reset()}, but also resets any knowledge of prior logins.
     */
    public void resetAll() {
        // loadedState is cleared too, so that no earlier load counts as current after a full
        // reset.
        this.loginState = Option.none();
        this.loadedState = Option.none();
        reset();
    }
    
    private boolean isLoginStillValid()
    {
        for (LoginState login: loginState) {
            // Only the user is compared; a login of the desired user counts as valid until
            // checkLoginExpiration clears it.
            return login.user.equals(desiredStateParams.user);
        }
        return false;
    }

    private void checkLoginExpiration()
    {
        for (LoginState login: loginState) {
            for (Duration interval: loginRefreshInterval) {
                // With an interval of 30 minutes, a login made at 10:00 is dropped by any reset at
                // 10:30 or later; with no interval it is never dropped.
                if (!login.loginTime.plus(interval).isAfterNow()) {
                    this.loginState = Option.none();
                }
            }
        }
    }
    
    private boolean isDesiredStateLoaded()
    {
        for (StateParams loaded: loadedState) {
            return loaded.equals(desiredStateParams);
        }
        return false;
    }

    private T reloadAndMaybeLogin(boolean forceLogin)
    {
        T ret;
        // Logging in also loads the page, so the login time is recorded only on that path; a plain
        // visit keeps the existing session.
        if (forceLogin || !isLoginStillValid()) {
            ret = UpmUiTestState.loginAsAndLoad(desiredStateParams.user, pageClass, desiredStateParams.pageParams);
            this.loginState = Option.some(new LoginState(desiredStateParams.user, new DateTime()));
        } else {
            ret = UpmUiTestState.getProduct().visit(pageClass, desiredStateParams.pageParams);
        }
        page = Option.some(ret);
        // The desired params are recorded as loaded only after the load call returns, so a failed
        // load leaves the old loaded state.
        loadedState = Option.some(desiredStateParams);
        return ret;
    }
    
    private static class StateParams
    {
        final TestUser user;
        final Object[] pageParams;
        
        StateParams(TestUser user, Object[] pageParams)
        {
            this.user = user;
            this.pageParams = pageParams;
        }
        
        static StateParams defaults()
        {
            return new StateParams(TestUser.SYSADMIN, new Object[0]);
        }
        
        @Override
        public boolean equals(Object other)
        {
            if (other instanceof StateParams) {
                StateParams sp = (StateParams) other;
                // Page parameters are compared by content, so two separately built arrays with
                // equal elements count as the same state.
                return sp.user.equals(this.user) && ArrayUtils.isEquals(sp.pageParams, this.pageParams);
            }
            return false;
        }
    }
    
    private static class LoginState
    {
        final TestUser user;
        final DateTime loginTime;
        
        LoginState(TestUser user, DateTime loginTime)
        {
            this.user = user;
            this.loginTime = loginTime;
        }
    }
}
