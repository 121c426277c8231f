package com.atlassian.upm.test;

import com.atlassian.pageobjects.Page;
import com.atlassian.upm.api.util.Option;

import org.apache.commons.lang.ArrayUtils;
import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * A test object representing a page object wrapper that will always have logged in as the correct 
 * user and initialized with the correct parameters.
 * 
 * <p>Declare a PageState as a ClassRule if the page depends on static resources for initialization,
 * such as using {@link PluginPageBinder} to create a plugins panel.
 * @param <T> the page class
 * 
 * @see #pageState(Class)
 */
public class PageState<T extends Page>
{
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
        
        /**
         * Page parameters are compared by content, so a fresh array holding equal values counts as
         * the same state.
         */
        @Override
        public boolean equals(Object other)
        {
            if (other instanceof StateParams)
            {
                StateParams sp = (StateParams)other;
                return sp.user.equals(user) &&
                        ArrayUtils.isEquals(sp.pageParams, pageParams);
            }
            return false;
        }
    }
    
    /**
     * A login is dropped by reset() once it is this old or older.
     */
    public static final Duration DEFAULT_LOGIN_REFRESH_INTERVAL = Duration.standardMinutes(4);
    
    /**
     * Returns a new PageState using defaults (SYSADMIN user, no parameters).
     * <p>You can specify the type by making the left side of the
     * assignment be a PageState:
     * <pre>
     *   public class SomePageTest {
     *     @Rule
     *     public static PageState&lt;SomePage&gt; somePage = pageState(SomePage.class);
     *     ...
     *   }
     * </pre>
     * @param pageClass the page object class
     * @return a PageState that can be configured with additional properties
     * @see #asUser(TestUser)
     * @see #withPageParams(Object...)
     */
    public static <T extends Page> PageState<T> pageState(Class<T> pageClass)
    {
        return new PageState<T>(pageClass, StateParams.defaults(), DEFAULT_LOGIN_REFRESH_INTERVAL);
    }
    
    private final Class<T> pageClass;
    private final StateParams configuredStateParams;
    private final Duration loginRefreshInterval;
    /**
     * getPage() refuses to run until prepare() has set this.
     */
    private boolean prepared = false;
    private StateParams desiredStateParams;
    private Option<T> page = Option.none();
    private Option<LoginState> loginState = Option.none();
    private Option<StateParams> loadedState = Option.none();
    
    private PageState(Class<T> pageClass, StateParams config, Duration loginRefreshInterval)
    {
        this.pageClass = pageClass;
        this.configuredStateParams = config;
        this.loginRefreshInterval = loginRefreshInterval;
        // changeUser and changePageParams alter only the desired params, and prepare() puts them
        // back to the configured ones.
        this.desiredStateParams = config;
    }
    
    /**
     * Returns a copy of PageState containing the specified parameters.
     * @param user the user to use
     * @return a new PageState
     * @see TestUser
     */
    public PageState<T> asUser(TestUser user)
    {
        // The copy starts unprepared, with no page or login carried over from this instance.
        return new PageState<T>(pageClass, new StateParams(user, configuredStateParams.pageParams),
                loginRefreshInterval);
    }

    /**
     * Returns a copy of PageState containing the specified parameters.
     * @param params the page parameters to use
     * @return a new PageState
     */
    public PageState<T> withPageParams(Object... params)
    {
        return new PageState<T>(pageClass, new StateParams(configuredStateParams.user, params),
                loginRefreshInterval);
    }

    /**
     * Returns a copy of PageState containing the specified parameters.  A completely fresh login
     * is forced once this interval has passed since the last login; the default is four minutes.
     * @param newRefreshInterval how often a login should be refreshed
     * @return a new PageState
     */
    public PageState<T> loginRefreshInterval(Duration newRefreshInterval)
    {
        return new PageState<T>(pageClass, configuredStateParams, newRefreshInterval);
    }
    
    /**
     * Returns the page object, forcing a page load and/or new login as needed based on the current properties.  
     * If the page has already been loaded with the desired properties and the desired login is still fresh, 
     * this is a nop.
     * @return the page object
     */
    public T getPage()
    {
        if (!prepared)
        {
            throw new IllegalStateException(
                    "trying to use a PageState that hasn't been initialized yet; make sure it has a @Rule " +
                    "annotation, or @ClassRule if you're using it from within a @ClassRule or @BeforeClass method");
        }
        // The cached page is reused only if it was loaded with the desired params and the login
        // belongs to the desired user. Login age is not checked here; reset() is where expired
        // logins are dropped.
        for (final T p: page)
        {
            if (isDesiredStateLoaded() && isLoginStillValid())
            {
                return p;
            }
        }
        // Even with false, a login still happens when there is no login or it is for another user.
        return reloadAndMaybeLogin(false);
    }
    
    /**
     * Causes the page to fully reload, logging in as needed based on the current properties.
     * @return the page object
     */
    public T reload()
    {
        return reloadAndMaybeLogin(false);
    }
    
    /**
     * Rebinds the page object's Selenium WebDriver and {@link PageElement} instances. Any PageElements 
     * associated with this page will need to be re-retrieved, since rebinding causes their Selenium 
     * elements to be discarded. In between the Selenium WebDriver rebind and the PageElement retrieval, 
     * the page HTML must remain unchanged, or the PageElements will try to bind to stale Selenium 
     * WebDriver elements and the test will fail (or worse).
     * 
     * @return the newly rebound page object
     */
    public T rebind()
    {
        if (!page.isDefined() || !isLoginStillValid() || !isDesiredStateLoaded())
        {
            throw new IllegalStateException("tried to rebind page object that hadn't been loaded or didn't have a current login");
        }
        // Binds to whatever the browser shows now, without navigating. The checks above ensure the
        // desired params match the loaded ones.
        T newPage = UpmUiTestState.getProduct().getPageBinder().
                bind(pageClass, desiredStateParams.pageParams);
        page = Option.some(newPage);
        return newPage;
    }
    
    /**
     * Updates the PageState so that future calls to {@link #getPage()} will use
     * a page object for the specified user.
     * @param newUser a user
     */
    public void changeUser(TestUser newUser)
    {
        // The page is not discarded here; the next getPage() sees the mismatch and reloads.
        desiredStateParams = new StateParams(newUser, desiredStateParams.pageParams);
    }
    
    /**
     * Updates the PageState so that future calls to {@link #getPage()} will use
     * a page object with the specified page parameters.
     * @param newPageParams an array of page parameters
     */
    public void changePageParams(Object... newPageParams)
    {
        desiredStateParams = new StateParams(desiredStateParams.user, newPageParams);
    }
    
    /**
     * Doesn't do anything other than make sure that any state from a previous test is cleared--do
     * not call this method.  You need to use {@code @Rule} or {@code @ClassRule} so that this method
     * is called automatically by the generated Rule statement.
     */
    public void prepare()
    {
        // Undoes any changeUser or changePageParams from a previous test. The page and login
        // caches are kept.
        desiredStateParams = configuredStateParams;
        prepared = true;
    }
    
    /**
     * Causes the page object to be reset so that the next call to {@link #getPage()} will cause
     * it to reload.  The configured login, if any, will be preserved.
     */
    public void reset()
    {
        prepare();
        page = Option.none();
        // Keeps the login unless its refresh interval has run out.
        checkLoginExpiration();
    }
    
    /**
     * Causes the page object and cached login state to be completely reset.  The state will be
     * equivalent to that of a brand new PageState.  This would be necessary if you are logging
     * in as users outside of the PageState system.
     */
    public void resetAll()
    {
        // Cleared before reset(), so its expiration check has nothing left to drop.
        loginState = Option.none();
        loadedState = Option.none();
        reset();
    }
    
    private boolean isLoginStillValid()
    {
        for (LoginState login: loginState)
        {
            // Only the user is compared; the login's age is not.
            return login.user.equals(desiredStateParams.user);
        }
        return false;
    }
    
    private void checkLoginExpiration()
    {
        for (LoginState login: loginState)
        {
            // With a 4-minute interval, a login made at time t is dropped when checked at t+4
            // minutes or later, since isAfterNow is false at exactly the deadline.
            if (!login.loginTime.plus(loginRefreshInterval).isAfterNow())
            {
                loginState = Option.none();
            }
        }
    }
    
    private boolean isDesiredStateLoaded()
    {
        for (StateParams current: loadedState)
        {
            return current.equals(desiredStateParams);
        }
        return false;
    }
    
    private T reloadAndMaybeLogin(boolean needLogin)
    {
        T ret;
        if (needLogin || !isLoginStillValid())
        {
            ret = UpmUiTestState.loginAsAndLoad(desiredStateParams.user, pageClass, desiredStateParams.pageParams);
            // The timestamp is taken after the login and load finish, so the interval runs from
            // completion.
            loginState = Option.some(new LoginState(desiredStateParams.user, new DateTime()));
        }
        else
        {
            // Reuses the current browser session, which the check above shows is for the desired
            // user.
            ret = UpmUiTestState.getProduct().visit(pageClass, desiredStateParams.pageParams);
        }
        page = Option.some(ret);
        // Records the params this page was loaded with, which getPage() and rebind() compare
        // against.
        loadedState = Option.some(desiredStateParams);
        return ret;
    }
}
