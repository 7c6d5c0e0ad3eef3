/*
 * Builds one object graph for the app and serves it through AppInjector's inject and getter
 * methods. builder() gives a Builder whose build() insists on a ContextHolder, creates default
 * TabletDetector, StateFactory, HttpModule and GcmEventFactory modules when they are unset, and
 * calls the private constructor, which runs initialize once. initialize creates the providers,
 * then the members injectors that capture them, each provider before its first user. After that,
 * every inject method forwards its target to one stored injector. Most providers are
 * DoubleCheck-wrapped, so each such object is created on first use and then shared by all
 * injectors and getters of this component.
 */
package com.ralvarel.plcbabymoov.injection2;

import android.content.Context;

import com.ralvarel.plcbabymoov.activity.ActivityAcceptSharedUser_MembersInjector;
import com.ralvarel.plcbabymoov.activity.ActivityAcceptSharedUser;
import com.ralvarel.plcbabymoov.activity.ActivityCameraList;
import com.ralvarel.plcbabymoov.activity.ActivityCameraList_MembersInjector;
import com.ralvarel.plcbabymoov.cameralist.CameraDetailFragment;
import com.ralvarel.plcbabymoov.cameralist.CameraListFragment;
import com.ralvarel.plcbabymoov.cameralist.CameraListFragment_MembersInjector;
import com.ralvarel.plcbabymoov.cameralist.PictureListFragment;
import com.ralvarel.plcbabymoov.cameralist.VideosFragment_MembersInjector;
import com.ralvarel.plcbabymoov.cameralist.PictureListFragment_MembersInjector;
import com.ralvarel.plcbabymoov.cameralist.VideosFragment;
import com.ralvarel.plcbabymoov.events.GcmEventFactory;
import com.ralvarel.plcbabymoov.events.GcmEventFactory_CreateGcmEventFactory;
import com.ralvarel.plcbabymoov.service.GCMService;
import com.ralvarel.plcbabymoov.service.GCMService_MembersInjector;
import com.ralvarel.plcbabymoov.service.MBCIntentService;
import com.ralvarel.plcbabymoov.service.MBCIntentService_MembersInjector;
import com.ralvarel.plcbabymoov.widget.RatingView;
import com.ralvarel.plcbabymoov.widget.RatingView_MembersInjector;
import com.belmerex.core.activity.BaseActivity;
import com.belmerex.core.activity.BooleanMembersInjector;
import com.belmerex.core.context.ContextHolder;
import com.belmerex.core.context.ContextProvider;
import com.belmerex.core.flags.BaseFragment;
import com.belmerex.core.flags.BooleanFieldInjector;
import com.belmerex.core.provider.BooleanProvider;
import com.belmerex.core.provider.TabletDetector;
import com.belmerex.mbccommon.activity.ActivityMembersInjector;
import com.belmerex.mbccommon.activity.MbcActivity;
import com.belmerex.mbccommon.dialog.AddCameraDialogFragment;
import com.belmerex.mbccommon.dialog.AddCameraDialogFragment_MembersInjector;
import com.belmerex.mbccommon.dialog.CamerasHelpDialogFragment;
import com.belmerex.mbccommon.dialog.CamerasHelpDialogFragment_MembersInjector;
import com.belmerex.mbccommon.dialog.ConfirmDialogFragment;
import com.belmerex.mbccommon.dialog.ConfirmDialogFragment_MembersInjector;
import com.belmerex.mbccommon.dialog.PasswordDialogFragment;
import com.belmerex.mbccommon.dialog.PasswordDialogFragment_MembersInjector;
import com.belmerex.mbccommon.dialog.TextInputDialogFragment;
import com.belmerex.mbccommon.dialog.TextInputDialogFragment2;
import com.belmerex.mbccommon.dialog.TextInputDialogFragment2_MembersInjector;
import com.belmerex.mbccommon.dialog.TextInputDialogFragment_MembersInjector;
import com.belmerex.mbccommon.di.HttpModule;
import com.belmerex.mbccommon.di.HttpModule_ProvideHttpClientFactory;
import com.belmerex.mbccommon.event.ActionState;
import com.belmerex.mbccommon.event.BooleanState;
import com.belmerex.mbccommon.event.CounterState;
import com.belmerex.mbccommon.event.FlagState;
import com.belmerex.mbccommon.event.IntState;
import com.belmerex.mbccommon.event.LabelState;
import com.belmerex.mbccommon.event.NameState;
import com.belmerex.mbccommon.event.PairState;
import com.belmerex.mbccommon.event.PlayerState;
import com.belmerex.mbccommon.event.ResultState;
import com.belmerex.mbccommon.event.SettingsState;
import com.belmerex.mbccommon.event.StateFactory;
import com.belmerex.mbccommon.event.StateModule_ProvideActionStateFactory;
import com.belmerex.mbccommon.event.StateModule_ProvideBooleanStateFactory;
import com.belmerex.mbccommon.event.StateModule_ProvideCounterStateFactory;
import com.belmerex.mbccommon.event.StateModule_ProvideIntStateFactory;
import com.belmerex.mbccommon.event.StateModule_ProvideLabelStateFactory;
import com.belmerex.mbccommon.event.StateModule_ProvideNameStateFactory;
import com.belmerex.mbccommon.event.StateModule_ProvidePairStateFactory;
import com.belmerex.mbccommon.event.StateModule_ProvidePlayerStateFactory;
import com.belmerex.mbccommon.event.StateModule_ProvideResultStateFactory;
import com.belmerex.mbccommon.event.StateModule_ProvideSettingsStateFactory;
import com.belmerex.mbccommon.event.StateModule_ProvideStringPairStateFactory;
import com.belmerex.mbccommon.event.StateModule_ProvideTitleStateFactory;
import com.belmerex.mbccommon.event.StringPairState;
import com.belmerex.mbccommon.event.TitleState;
import com.belmerex.mbccommon.p2p.DP2PClient;
import com.belmerex.mbccommon.p2p.DP2PClient_MembersInjector;
import com.belmerex.mbccommon.service.BackgroundAudioService;
import com.belmerex.mbccommon.service.BackgroundAudioService_MembersInjector;
import com.belmerex.mbccommon.settings.BaseCameraFragment;
import com.belmerex.mbccommon.settings.BaseCameraFragment_MembersInjector;
import com.belmerex.mbccommon.settings.BasePreferenceFragment;
import com.belmerex.mbccommon.settings.BasePreferenceFragment_MembersInjector;
import com.belmerex.mbccommon.settings.CameraDetailFragment_MembersInjector;
import com.belmerex.mbccommon.settings.FirmwareCheckFragment;
import com.belmerex.mbccommon.settings.FirmwareCheckFragment_MembersInjector;
import com.belmerex.mbccommon.settings.ScanCameraFragment;
import com.belmerex.mbccommon.settings.ScanCameraFragment_MembersInjector;
import com.belmerex.mbccommon.settings.SettingsFragment;
import com.belmerex.mbccommon.settings.SettingsFragment_MembersInjector;
import com.belmerex.mbccommon.settings.ShareFragment;
import com.belmerex.mbccommon.settings.ShareFragment_MembersInjector;
import com.belmerex.mbccommon.settings.SongsFragment;
import com.belmerex.mbccommon.settings.SongsFragment_MembersInjector;
import com.belmerex.mbccommon.view.CameraControlView;
import com.belmerex.mbccommon.view.CameraControlView_MembersInjector;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import javax.inject.Provider;
import okhttp3.OkHttpClient;

/**
 * Every provider and injector field is assigned once, in initialize, and only read by the methods
 * below, so a component needs no further setup after construction.
 */
public final class DaggerAppComponent implements AppInjector {
  /**
   * Cached FlagState from GcmEventFactory; only the cameralist CameraDetailFragment injector and
   * the GCMService injector read it.
   */
  private Provider<FlagState> flagStateProvider;
  private MembersInjector<CamerasHelpDialogFragment> camerasHelpDialogFragmentInjector;
  private MembersInjector<BaseFragment> baseFragmentInjector;
  /**
   * The one state provider left without DoubleCheck; only dp2pClientInjector receives it.
   */
  private Provider<PlayerState> playerStateProvider;
  private MembersInjector<SongsFragment> songsFragmentInjector;
  private Provider<SettingsState> settingsStateProvider;
  private MembersInjector<ShareFragment> shareFragmentInjector;
  private MembersInjector<SettingsFragment> settingsFragmentInjector;
  /**
   * Injector for the cameralist CameraDetailFragment; the settings-package class with the same
   * simple name uses cameraDetailFragmentInjector instead.
   */
  private MembersInjector<CameraDetailFragment> appCameraDetailFragmentInjector;
  private MembersInjector<BaseActivity> baseActivityInjector;
  private Provider<ResultState> resultStateProvider;
  private Provider<TitleState> titleStateProvider;
  private MembersInjector<BasePreferenceFragment> basePreferenceFragmentInjector;
  private Provider<BooleanState> booleanStateProvider;
  private Provider<StringPairState> stringPairStateProvider;
  private MembersInjector<MbcActivity> activityInjector;
  private MembersInjector<AddCameraDialogFragment> addCameraDialogFragmentInjector;
  /**
   * Cached Boolean from BooleanProvider, built from the builder's TabletDetector and
   * contextProvider; more injectors here take this provider than any other.
   */
  private Provider<Boolean> flagProvider;
  private MembersInjector<GCMService> gcmServiceInjector;
  private MembersInjector<ActivityAcceptSharedUser> acceptSharedUserInjector;
  private MembersInjector<FirmwareCheckFragment> firmwareCheckFragmentInjector;
  private MembersInjector<ScanCameraFragment> scanCameraFragmentInjector;
  private MembersInjector<TextInputDialogFragment> textInputDialogFragmentInjector;
  private MembersInjector<DP2PClient> dp2pClientInjector;
  private MembersInjector<ActivityCameraList> cameraListInjector;
  /**
   * Not wrapped in DoubleCheck; its only user is the BooleanProvider behind flagProvider.
   */
  private Provider<Context> contextProvider;
  private MembersInjector<CameraControlView> cameraControlViewInjector;
  private MembersInjector<BaseCameraFragment> baseCameraFragmentInjector;
  private Provider<NameState> nameStateProvider;
  private MembersInjector<TextInputDialogFragment2> textInputDialogFragment2Injector;
  private Provider<CounterState> counterStateProvider;
  private Provider<LabelState> labelStateProvider;
  private Provider<PairState> pairStateProvider;
  private MembersInjector<CameraListFragment> cameraListFragmentInjector;
  private MembersInjector<com.belmerex.mbccommon.settings.CameraDetailFragment> cameraDetailFragmentInjector;
  private MembersInjector<ConfirmDialogFragment> confirmDialogFragmentInjector;
  private Provider<ActionState> actionStateProvider;
  private Provider<IntState> intStateProvider;
  private MembersInjector<RatingView> ratingViewInjector;
  private MembersInjector<PasswordDialogFragment> passwordDialogFragmentInjector;
  private MembersInjector<MBCIntentService> mbcIntentServiceInjector;
  /**
   * One cached OkHttpClient per component, shared by the settings, firmware check, settings camera
   * detail, share, accept-shared-user and MBCIntentService injectors.
   */
  private Provider<OkHttpClient> httpClient;
  private MembersInjector<BackgroundAudioService> backgroundAudioServiceInjector;
  private MembersInjector<VideosFragment> videosFragmentInjector;
  private MembersInjector<PictureListFragment> pictureListFragmentInjector;

  /**
   * Private, so a component can only come from Builder.build, after the builder's defaults are in
   * place.
   */
  private DaggerAppComponent(Builder builder) {  
    assert builder != null;
    initialize(builder);
  }

  /**
   * Each call returns a new Builder. Each component built from it keeps its own DoubleCheck
   * caches, and nothing in this class carries cached objects from one component to another.
   */
  public static Builder builder() {    return new Builder();
  }

  /**
   * Order matters here. Each create call receives the field's current value, so a provider must be
   * assigned before any injector that takes it. Moving flagStateProvider below
   * the cameralist CameraDetailFragment_MembersInjector, for instance, would hand that injector null.
   */
  private void initialize(final Builder builder) {  
    // Comes first because flagProvider below takes contextProvider; the builder's contextHolder is
    // non-null here, since build rejects a missing one.
    this.contextProvider = ContextProvider.create(builder.contextHolder);
    // DoubleCheck computes the Boolean on the first get and returns the stored value afterwards,
    // so every injector holding flagProvider sees one value. For example, whichever injection
    // first calls get triggers BooleanProvider, and later gets reuse that result without going
    // through TabletDetector again.
    this.flagProvider =
        DoubleCheck.provider(
            BooleanProvider.create(builder.tabletDetector, contextProvider));  
      // The base activity and base fragment injectors need only the flag, so they can be created
      // as soon as flagProvider exists.
      this.baseActivityInjector =
          BooleanMembersInjector.create(flagProvider);  
      this.baseFragmentInjector =
          BooleanFieldInjector.create(flagProvider);  
      // Each state type gets exactly one provider field, wrapped by DoubleCheck.provider and built from the
      // same stateFactory. Every injector that needs that state type receives this same provider
      // object. The player state alone is not wrapped: each camera client gets its own, so one
      // camera's readings and losses never reach another camera's screen.
      this.playerStateProvider =
              StateModule_ProvidePlayerStateFactory.create(builder.stateFactory);  
      // Created right after playerStateProvider because it is that provider's only consumer; no
      // getter or other injector in this class reads player state.
      this.dp2pClientInjector =
          DP2PClient_MembersInjector.create(playerStateProvider);  
      // Shared SettingsState: besides CameraControlView, it goes to the MbcActivity,
      // BaseCameraFragment and both CameraDetailFragment injectors, so all of them hold one cached
      // instance.
      this.settingsStateProvider =
          DoubleCheck.provider(
              StateModule_ProvideSettingsStateFactory.create(builder.stateFactory));  
      this.cameraControlViewInjector =
          CameraControlView_MembersInjector.create(settingsStateProvider);  
      // Assigned before basePreferenceFragmentInjector, settingsFragmentInjector and
      // scanCameraFragmentInjector, which take it, and read directly by getCounterState.
      this.counterStateProvider =
          DoubleCheck.provider(
              StateModule_ProvideCounterStateFactory.create(builder.stateFactory));  
      // Only cameraListFragmentInjector and getNameState use it, so a CameraListFragment's
      // previewEvent is the very NameState that getNameState returns.
      this.nameStateProvider =
          DoubleCheck.provider(
              StateModule_ProvideNameStateFactory.create(builder.stateFactory));  
      // Read by the help dialog, songs fragment and ActivityCameraList injectors; all three get
      // the same cached IntState.
      this.intStateProvider =
          DoubleCheck.provider(
              StateModule_ProvideIntStateFactory.create(builder.stateFactory));  
      this.camerasHelpDialogFragmentInjector =
          CamerasHelpDialogFragment_MembersInjector.create(intStateProvider);  
      // TitleState reaches the add-camera dialog and the scan camera fragment.
      this.titleStateProvider =
          DoubleCheck.provider(
              StateModule_ProvideTitleStateFactory.create(builder.stateFactory));  
      this.addCameraDialogFragmentInjector =
          AddCameraDialogFragment_MembersInjector.create(titleStateProvider);  
      // ResultState is shared by the text input dialog, settings, scan camera and settings camera
      // detail injectors.
      this.resultStateProvider =
          DoubleCheck.provider(
              StateModule_ProvideResultStateFactory.create(builder.stateFactory));  
      this.textInputDialogFragmentInjector =
          TextInputDialogFragment_MembersInjector.create(resultStateProvider);  
      // PairState goes to TextInputDialogFragment2 and later to CameraListFragment's renameEvent,
      // so both hold one PairState object.
      this.pairStateProvider =
          DoubleCheck.provider(
              StateModule_ProvidePairStateFactory.create(builder.stateFactory));  
      this.textInputDialogFragment2Injector =
          TextInputDialogFragment2_MembersInjector.create(pairStateProvider);  
      // StringPairState is the most widely shared state: the confirm dialog, settings, firmware
      // check, both camera detail fragments, songs, camera list, picture list, videos and
      // ActivityAcceptSharedUser all receive this one provider.
      this.stringPairStateProvider =
          DoubleCheck.provider(
              StateModule_ProvideStringPairStateFactory.create(builder.stateFactory));  
      this.confirmDialogFragmentInjector =
          ConfirmDialogFragment_MembersInjector.create(stringPairStateProvider);  
      // LabelState feeds the password dialog, settings, scan camera and settings camera detail
      // injectors.
      this.labelStateProvider =
          DoubleCheck.provider(
              StateModule_ProvideLabelStateFactory.create(builder.stateFactory));  
      this.passwordDialogFragmentInjector =
          PasswordDialogFragment_MembersInjector.create(labelStateProvider);  
      // ActionState must exist before activityInjector, the first injector that takes three
      // providers; settingsFragmentInjector uses it too.
      this.actionStateProvider =
          DoubleCheck.provider(
              StateModule_ProvideActionStateFactory.create(builder.stateFactory));  
      // The parameter order is flag, SettingsState, ActionState; the three types differ, so a
      // swapped argument would not compile.
      this.activityInjector =
          ActivityMembersInjector.create(flagProvider, settingsStateProvider, actionStateProvider);  
      this.basePreferenceFragmentInjector =
          BasePreferenceFragment_MembersInjector.create(counterStateProvider);  
      // Created just before the first injector that needs it. HttpModule's factory is called only
      // until DoubleCheck holds a client; after that, every get returns that client.
      this.httpClient =
          DoubleCheck.provider(HttpModule_ProvideHttpClientFactory.create(builder.httpModule));  
      // SettingsFragment_MembersInjector takes six providers, more than any other injector here
      // except the settings CameraDetailFragment one, which takes seven.
      this.settingsFragmentInjector =
          SettingsFragment_MembersInjector.create(counterStateProvider, actionStateProvider, resultStateProvider, labelStateProvider, stringPairStateProvider, httpClient);  
      this.firmwareCheckFragmentInjector =
          FirmwareCheckFragment_MembersInjector.create(flagProvider, httpClient, stringPairStateProvider);  
      this.baseCameraFragmentInjector =
          BaseCameraFragment_MembersInjector.create(flagProvider, settingsStateProvider);  
      this.scanCameraFragmentInjector =
          ScanCameraFragment_MembersInjector.create(flagProvider, counterStateProvider, titleStateProvider, resultStateProvider, labelStateProvider);  
      // BooleanState is created late, just before the two injectors that take it: the settings
      // camera detail injector and the BackgroundAudioService injector.
      this.booleanStateProvider =
          DoubleCheck.provider(
              StateModule_ProvideBooleanStateFactory.create(builder.stateFactory));  
      // This simple name resolves to the imported settings-package injector. Its seven providers
      // include httpClient, ResultState, BooleanState and LabelState, unlike the cameralist
      // injector with the same simple name.
      this.cameraDetailFragmentInjector =
          CameraDetailFragment_MembersInjector.create(flagProvider, settingsStateProvider, httpClient, stringPairStateProvider, resultStateProvider, booleanStateProvider, labelStateProvider);  
      this.songsFragmentInjector =
          SongsFragment_MembersInjector.create(flagProvider, stringPairStateProvider, intStateProvider);  
      this.shareFragmentInjector =
          ShareFragment_MembersInjector.create(flagProvider, httpClient);  
      this.backgroundAudioServiceInjector =
          BackgroundAudioService_MembersInjector.create(booleanStateProvider);  
      this.cameraListFragmentInjector =
          CameraListFragment_MembersInjector.create(flagProvider, stringPairStateProvider, pairStateProvider, nameStateProvider);  
      this.pictureListFragmentInjector =
          PictureListFragment_MembersInjector.create(flagProvider, stringPairStateProvider);  
      this.videosFragmentInjector =
          VideosFragment_MembersInjector.create(flagProvider, stringPairStateProvider);  
      // Assigned late but still before its two users; the GcmEventFactory module is asked for a
      // FlagState only until DoubleCheck has stored one.
      this.flagStateProvider =
          DoubleCheck.provider(
              GcmEventFactory_CreateGcmEventFactory.create(builder.gcmEventFactory));  
      // Written with its full package because the simple name CameraDetailFragment_MembersInjector
      // in this file means the settings one. This injector gives the cameralist fragment the flag,
      // SettingsState, StringPairState and FlagState.
      this.appCameraDetailFragmentInjector =
          com.ralvarel.plcbabymoov.cameralist.CameraDetailFragment_MembersInjector.create(flagProvider, settingsStateProvider, stringPairStateProvider, flagStateProvider);  
      // Gets the same cached FlagState provider, so a GCMService and a cameralist
      // CameraDetailFragment hold one FlagState object.
      this.gcmServiceInjector =
          GCMService_MembersInjector.create(flagStateProvider);  
      // The argument order follows the injector's constructor: StringPairState first, then the
      // OkHttpClient.
      this.acceptSharedUserInjector =
          ActivityAcceptSharedUser_MembersInjector.create(stringPairStateProvider, httpClient);  
      // ActivityCameraList receives the flag and the IntState shared with the help dialog and
      // songs fragment.
      this.cameraListInjector =
          ActivityCameraList_MembersInjector.create(flagProvider, intStateProvider);  
      this.ratingViewInjector =
          RatingView_MembersInjector.create(flagProvider);  
      // Comes last, since nothing reads it during initialize; it needs only the shared httpClient.
      this.mbcIntentServiceInjector =
          MBCIntentService_MembersInjector.create(httpClient);
  }

  /**
   * Java picks among these overloads by the argument's compile-time type, so a target typed as a
   * base class reaches only the base injector, even if its runtime class has its own overload.
   */
  @Override
  public void inject(BaseActivity activity) {
    baseActivityInjector.injectMembers(activity);
  }
  
  @Override
  public void inject(BaseFragment fragment) {
    baseFragmentInjector.injectMembers(fragment);
  }
  
  @Override
  public void inject(DP2PClient target) {
    dp2pClientInjector.injectMembers(target);
  }
  
  @Override
  public void inject(CameraControlView target) {
    cameraControlViewInjector.injectMembers(target);
  }
  
  /**
   * Returns the shared CounterState through the same provider the
   * injectors use.
   */
  @Override
  public CounterState getCounterState() {
    // If no injector has called get yet, this call makes the StateModule factory create the
    // CounterState, and DoubleCheck then keeps it for every later caller.
    return counterStateProvider.get();
  }
  
  /**
   * Returns the shared NameState through the same provider the
   * injectors use.
   */
  @Override
  public NameState getNameState() {
    return nameStateProvider.get();
  }
  
  @Override
  public void inject(CamerasHelpDialogFragment target) {
    camerasHelpDialogFragmentInjector.injectMembers(target);
  }
  
  @Override
  public void inject(AddCameraDialogFragment target) {
    addCameraDialogFragmentInjector.injectMembers(target);
  }
  
  @Override
  public void inject(TextInputDialogFragment target) {
    textInputDialogFragmentInjector.injectMembers(target);
  }
  
  @Override
  public void inject(TextInputDialogFragment2 target) {
    textInputDialogFragment2Injector.injectMembers(target);
  }
  
  @Override
  public void inject(ConfirmDialogFragment target) {
    confirmDialogFragmentInjector.injectMembers(target);
  }
  
  @Override
  public void inject(PasswordDialogFragment target) {
    passwordDialogFragmentInjector.injectMembers(target);
  }
  
  @Override
  public void inject(MbcActivity target) {
    // An MbcActivity-typed argument goes through ActivityMembersInjector, which holds the flag,
    // SettingsState and ActionState providers.
    activityInjector.injectMembers(target);
  }
  
  @Override
  public void inject(BasePreferenceFragment target) {
    basePreferenceFragmentInjector.injectMembers(target);
  }
  
  @Override
  public void inject(SettingsFragment target) {
    settingsFragmentInjector.injectMembers(target);
  }
  
  @Override
  public void inject(FirmwareCheckFragment target) {
    firmwareCheckFragmentInjector.injectMembers(target);
  }
  
  @Override
  public void inject(BaseCameraFragment target) {
    baseCameraFragmentInjector.injectMembers(target);
  }
  
  @Override
  public void inject(ScanCameraFragment target) {
    scanCameraFragmentInjector.injectMembers(target);
  }
  
  @Override
  public void inject(com.belmerex.mbccommon.settings.CameraDetailFragment target) {
    // The fully named parameter means this overload serves the settings-package
    // CameraDetailFragment, while inject(CameraDetailFragment) below serves the cameralist one.
    cameraDetailFragmentInjector.injectMembers(target);
  }
  
  @Override
  public void inject(SongsFragment target) {
    songsFragmentInjector.injectMembers(target);
  }
  
  @Override
  public void inject(ShareFragment target) {
    shareFragmentInjector.injectMembers(target);
  }
  
  @Override
  public void inject(BackgroundAudioService target) {
    backgroundAudioServiceInjector.injectMembers(target);
  }
  
  @Override
  public void inject(CameraListFragment target) {
    cameraListFragmentInjector.injectMembers(target);
  }
  
  @Override
  public void inject(PictureListFragment target) {
    pictureListFragmentInjector.injectMembers(target);
  }
  
  @Override
  public void inject(VideosFragment target) {
    videosFragmentInjector.injectMembers(target);
  }
  
  @Override
  public void inject(CameraDetailFragment target) {
    // The simple name here is the imported cameralist class; a null target makes its injector
    // throw a NullPointerException before any provider is read.
    appCameraDetailFragmentInjector.injectMembers(target);
  }
  
  @Override
  public void inject(GCMService target) {
    gcmServiceInjector.injectMembers(target);
  }
  
  @Override
  public void inject(ActivityAcceptSharedUser target) {
    // The activity's dialogEvent and okhttp are set to this component's cached StringPairState and
    // OkHttpClient.
    acceptSharedUserInjector.injectMembers(target);
  }
  
  @Override
  public void inject(ActivityCameraList target) {
    cameraListInjector.injectMembers(target);
  }
  
  @Override
  public void inject(RatingView target) {
    ratingViewInjector.injectMembers(target);
  }
  
  @Override
  public void inject(MBCIntentService target) {
    mbcIntentServiceInjector.injectMembers(target);
  }

  /**
   * Only contextHolder can be set from outside. The other four module fields have no setter, so
   * build fills them with new default instances the first time it runs.
   */
  public static final class Builder {
    private ContextHolder contextHolder;
    private TabletDetector tabletDetector;
    private StateFactory stateFactory;
    private HttpModule httpModule;
    private GcmEventFactory gcmEventFactory;
  
    private Builder() {  }
  
    /**
     * contextHolder is checked first: building without it throws IllegalStateException naming the
     * ContextHolder class, and no defaults are created. A second build on the same Builder reuses
     * the modules filled in by the first.
     */
    public AppInjector build() {      if (contextHolder == null) {        throw new IllegalStateException(ContextHolder.class.getCanonicalName() + " must be set");
      }      if (tabletDetector == null) {        this.tabletDetector = new TabletDetector();
      }      if (stateFactory == null) {        this.stateFactory = new StateFactory();
      }      if (httpModule == null) {        this.httpModule = new HttpModule();
      }      if (gcmEventFactory == null) {        this.gcmEventFactory = new GcmEventFactory();
      }
      // The component is created only after all defaults are set, so initialize reads no null
      // module from the builder.
      return new DaggerAppComponent(this);
    }
  
    /**
     * A null argument throws a NullPointerException here rather than at build. Calling it again
     * replaces the earlier holder, and returning this allows chaining before build().
     */
    public Builder contextHolder(ContextHolder contextHolder) {      this.contextHolder = Preconditions.checkNotNull(contextHolder);
      return this;
    }
  }
}
