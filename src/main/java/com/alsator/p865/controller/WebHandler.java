/*
 * Sends queued requests to the server one at a time and moves each to the completed-requests
 * collection when it finishes. Adding a request schedules sendNextRequest after 100 ms. That
 * method takes the first queued request, stamps it with device and user details, serializes it
 * through the shared message converter and starts a WebClient, while _isRequestRunning stops a
 * second send from starting. The WebClient callbacks turn the HTTP result into an FTResponse, a
 * file on disk or null. requestDidComplete stores that result on the request, moves the request to
 * the completed collection and starts the next one.
 */
package com.alsator.p865.controller;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.alsator.p865.MainActivity;
import com.alsator.p865.globals.Globals;
import com.alsator.p865.valueObjects.ContainerBase;
import com.alsator.p865.valueObjects.ObservableCollection;
import com.alsator.p865.valueObjects.RequestBase;
import com.alsator.p865.valueObjects.RequestBaseFile;
import com.alsator.p865.valueObjects.RequestChatbot;
import com.alsator.p865.valueObjects.RequestChatbotUpdate;
import com.alsator.p865.valueObjects.RequestContacts;
import com.alsator.p865.valueObjects.RequestEvent;
import com.alsator.p865.valueObjects.RequestEvents;
import com.alsator.p865.valueObjects.RequestGames;
import com.alsator.p865.valueObjects.RequestLike;
import com.alsator.p865.valueObjects.RequestLikes;
import com.alsator.p865.valueObjects.RequestList;
import com.alsator.p865.valueObjects.RequestMessage;
import com.alsator.p865.valueObjects.RequestMessages;
import com.alsator.p865.valueObjects.RequestProjectPackage;
import com.alsator.p865.valueObjects.RequestResource;
import com.alsator.p865.valueObjects.RequestResources;
import com.alsator.p865.valueObjects.RequestShares;
import com.alsator.p865.valueObjects.RequestUser;
import com.alsator.p865.valueObjects.RequestUsers;
import com.alsator.webclient.IWebClientListener;
import com.alsator.webclient.WebClient;

import jalredor.FTMessage;
import jalredor.FTMessageConverter;
import jalredor.FTMessageConverterDataSource;
import jalredor.FTRequest;
import jalredor.FTResponse;

import java.io.File;
import java.util.Locale;

public class WebHandler extends BaseHandler implements IWebClientListener, FTMessageConverterDataSource {
	
	// globals
	private static final String DownloadFilePathExtension = "download";
	
	// members
	private FTMessageConverter _messageConverter = new FTMessageConverter();
	/**
	 * True from the start of a send until requestDidComplete; while it is set, further sends
	 * return at once, so only the first queued request is in flight.
	 */
	private boolean _isRequestRunning;
	/**
	 * Pending delayed send; each new queued request replaces it, so a burst of additions leads to
	 * one send 100 ms after the last.
	 */
	private Handler _timerRequest;
	
	// initialize
	public WebHandler()
	{
		// super
		super();
		
		// converter
		_messageConverter.setEncryptionKey(Globals.interfaceAESKey());
		
		// delegates
		_model.getRequests().addListener(this);
		// The constructor also tries a send at once, for requests queued before this handler
		// existed.
		_model.getCompletedRequests().addListener(this);
		
		// start
		sendNextRequest();
	}
	
	// uninitialize
	@Override
	public void dispose()
	{
		// delegates
		_model.getRequests().removeListener(this);
		_model.getCompletedRequests().removeListener(this);
		
		// base
		super.dispose();
	}
	
	/**
	 * Returns without sending while a request runs or the queue is empty. The request being sent
	 * stays first in the queue until requestDidComplete removes it.
	 */
	private void sendNextRequest()
	{
		// is running
		if(_isRequestRunning == true)
			return;
		
		// check queue
		if(_model.getRequests().size() == 0)
			return;
		
		// reset timer
		if(_timerRequest != null)
		{
			// A delayed send that is still pending is dropped, because this call already sends.
			_timerRequest.removeCallbacksAndMessages(null);
			_timerRequest = null;
		}
		
		_isRequestRunning = true;
		
		// start request
		FTRequest request = (FTRequest)_model.getRequests().get(0);
		
		// interface
		if(request instanceof RequestBase)
		{
			// get request
			RequestBase requestBase = (RequestBase)request;
			
			// language code
			requestBase.setLanguageCode(Locale.getDefault().getLanguage());
			// Language comes from the device locale on every send. The user and project ids below
			// are filled in only when the request has none, so ids set by the caller win.
			requestBase.setDeviceType(RequestBase.DeviceTypeAndroid);
			
			// application build
			try {
				requestBase.setApplicationBuild(getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName);
			} catch (PackageManager.NameNotFoundException e) {
				// Missing package info only leaves the build unset; the request is still sent.
				e.printStackTrace();
			}
			
			// user id
			if((requestBase.getUserId() == null || requestBase.getUserId() == 0) && _model.getUser().getUserId() > 0)
				requestBase.setUserId(_model.getUser().getUserId());
			
			// project id
			if((requestBase.getProjectId() == null || requestBase.getProjectId() == 0) && _model.getProject().getProjectId() != null)
				requestBase.setProjectId(_model.getProject().getProjectId());
		}
		
		if(request instanceof RequestResource)
		{
			// get request
			RequestResource requestResource = (RequestResource)request;
			
			// screen size
			Activity context = MainActivity.getSharedActivity();
			
			// Screen width and height in pixels come from the display metrics of the shared main
			// activity.
			DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
			
			requestResource.setScreenWidth(displayMetrics.widthPixels);
			requestResource.setScreenHeight(displayMetrics.heightPixels);
		}
		
		// get data source
		if(request.getMessageConverterDataSource() == null)
			request.setMessageConverterDataSource(this);
		
		// The converter is shared across requests, so its data source is set on each send. Because
		// only one request runs at a time, the data source is still this request's when the reply
		// is parsed in onWebClientCompleted.
		_messageConverter.setDataSource(request.getMessageConverterDataSource());
		
		// convert to postData
		String data = _messageConverter.convertMessageToString(request);
		
		// web client
		boolean isFileDownload = request instanceof RequestBaseFile;
		// Any RequestBaseFile counts as a file transfer, and it is an upload only when it has an
		// upload path. Every other request, plain messages included, uses Download mode.
		boolean isFileUpload = isFileDownload == true && (((RequestBaseFile)request).getUploadPath() != null);
		
		WebClient webClient = new WebClient(Globals.interfaceURL(), isFileUpload == true ? WebClient.Modes.Upload : WebClient.Modes.Download, this);
		
		if(isFileDownload == true)
		{
			// Downloads are written to the download path plus .download and renamed when the
			// transfer completes, so the real path is replaced only after a finished transfer.
			if(((RequestBaseFile)request).getDownloadPath() != null)
				webClient.setFile(new File(((RequestBaseFile)request).getDownloadPath().getAbsolutePath() + "." + DownloadFilePathExtension));
			else
				webClient.setFile(((RequestBaseFile)request).getUploadPath());
		}
		
		// The serialized request is posted as the Request field for uploads and downloads alike.
		webClient.addPostData("Request", data);
		
		// set tag
		webClient.setTag(request);
		
		// send
		webClient.execute();
	}
	
	/**
	 * For a RequestResources bundle, a successful download is unzipped into the files directory
	 * and the zip is deleted. Each queued RequestResource named in the bundle is then completed
	 * with status 0 if its file now exists, or 404 if not. Every request then gets its response
	 * (null on failure) and moves from the queue to the completed collection, and the next send
	 * starts.
	 */
	private void requestDidComplete(FTRequest request, FTResponse response)
	{
		// check
		if(_model == null)
			return;
		
		// remove from queue
		if(request instanceof RequestResources)
		{
			// get item
			_model.getRequests().remove(request);
			
			RequestResources requestResources = (RequestResources)request;
			
			// get file
			if(response != null && response.getStatusCode() == 0 && requestResources.getDownloadPath().exists())
			{
				// uncompress
				baseHandlerzZipUncompress(requestResources.getDownloadPath(), Globals.directoryFiles(), true);
				
				// remove zip
				requestResources.getDownloadPath().delete();
			}
			
			// update queue and completed queue
			for(String hashWithExtension : requestResources.getFiles())
			{
				for(int i = 0; i < _model.getRequests().size(); ++i)
				{
					if((_model.getRequests().get(i) instanceof RequestResource) == false)
						continue;
					
					RequestResource requestResource = (RequestResource)_model.getRequests().get(i);
					
					if(requestResource.getHashWithExtension().equals(hashWithExtension) == true)
					{
						// set response
						requestResource.setResponse(new FTResponse());
						requestResource.getResponse().setStatusCode(requestResource.getDownloadPath().exists() == true ? 0 : 404);
						
						// move to completed queue
						_model.getRequests().remove(requestResource);
						_model.getCompletedRequests().add(requestResource);
						
						// Removing the match shifts later items down, so i steps back to check the
						// item that moved into this slot.
						--i;
					}
				}
			}
		}
		
		// check
		request.setResponse(response);
		
		if(_model == null)
			return;
		
		_model.getRequests().remove(request);
		_model.getCompletedRequests().add(request);
		
		// The flag is cleared before sendNextRequest, which would otherwise return at once.
		_isRequestRunning = false;
		
		// send next request
		sendNextRequest();
	}
	
	/**
	 * The timer is reset on each addition to the queue, so rapid additions lead to a single send
	 * attempt. Completed RequestResources bundles are dropped from the completed collection, since
	 * their files were already handled in requestDidComplete.
	 */
	@Override
	public void observableCollectionDidAddObject(ObservableCollection<Object> collection, Object object)
	{
		// check for request
		if(collection == _model.getRequests())
		{
			// reset timer
			if(_timerRequest != null)
			{
				_timerRequest.removeCallbacksAndMessages(null);
				_timerRequest = null;
			}
			
			// send after a short delay
			_timerRequest = new Handler();
			_timerRequest.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					
					sendNextRequest();
				}
			}, 100);
		}
		
		// check for completed request
		if(collection == _model.getCompletedRequests())
		{
			// remove completed resource bundle requests
			if(object instanceof RequestResources)
				collection.remove(object);
		}
	}
	
	@Override
	public void onWebClientStarted(WebClient webClient)
	{
	}

	/**
	 * Progress is passed on only for file transfers.
	 */
	@Override
	public void onWebClientProgressChanged(WebClient webClient, Integer progress)
	{
		// get request
		FTRequest request = (FTRequest)webClient.getTag();
		
		// handle file download
		if((request instanceof RequestBaseFile) == true)
		{
			((RequestBaseFile)request).setProgress(progress);
		}
	}

	/**
	 * Any HTTP status other than 200 completes the request with a null response. For downloads,
	 * the temporary file replaces any existing file at the download path, and the response is an
	 * empty FTResponse. For messages, the body is parsed, and anything that is not an FTResponse
	 * becomes null.
	 */
	@Override
	public void onWebClientCompleted(WebClient webClient, String response)
	{
		// get request
		FTRequest request = (FTRequest)webClient.getTag();
		
		// check web response
		if(webClient.getResponseCode() != 200)
		{
			// send complete
			requestDidComplete(request, null);
			return;
		}
		
		// handle file download
		if((request instanceof RequestBaseFile) == true && ((RequestBaseFile)request).getDownloadPath() != null)
		{
			// get request
			RequestBaseFile requestFile = (RequestBaseFile)request;
			
			// move request to complete
			File path = new File(requestFile.getDownloadPath().getAbsolutePath() + "." + DownloadFilePathExtension);
			
			if(requestFile.getDownloadPath().exists() == true)
				requestFile.getDownloadPath().delete();
			
			path.renameTo(requestFile.getDownloadPath());
			
			// request complete
			requestDidComplete(request, new FTResponse());
			return;
		}
		
		// handle message communication
		FTResponse ftResponse = null;
		
		FTMessage ftMessage = _messageConverter.convertStringToMessage(response);
		
		if(ftMessage instanceof FTResponse)
			ftResponse = (FTResponse)ftMessage;
		
		// request complete
		requestDidComplete(request, ftResponse);
	}

	/**
	 * Maps a class identifier read by the converter to a new message object. The listed types are
	 * inner classes, so each needs an instance of its enclosing request to be created. Other names
	 * are looked up in the package of ContainerBase and built with a no-argument constructor; a
	 * missing class, a failed construction or a result that is not an FTMessage gives null.
	 */
	@Override
	public FTMessage createMessageForClassIdentifier(String classIdentifier) {

		// check
		if(classIdentifier.equals(RequestUser.ResponseUser.class.getSimpleName()))
			return (new RequestUser()).new ResponseUser();
		
		if(classIdentifier.equals(RequestUser.ResponseMetadata.class.getSimpleName()))
			return (new RequestUser()).new ResponseMetadata();
		
		if(classIdentifier.equals(RequestUser.ResponseProject.class.getSimpleName()))
			return (new RequestUser()).new ResponseProject();
		
		if(classIdentifier.equals(RequestUser.ResponseQuestion.class.getSimpleName()))
			return (new RequestUser()).new ResponseQuestion();
		
		if(classIdentifier.equals(RequestUser.ResponseQuestionAnswer.class.getSimpleName()))
			return (new RequestUser()).new ResponseQuestionAnswer();
		
		if(classIdentifier.equals(RequestProjectPackage.ResponseProjectPackage.class.getSimpleName()))
			return (new RequestProjectPackage()).new ResponseProjectPackage();
		
		if(classIdentifier.equals(RequestLikes.ResponseLikes.class.getSimpleName()))
			return (new RequestLikes()).new ResponseLikes();
		
		if(classIdentifier.equals(RequestShares.ResponseShares.class.getSimpleName()))
			return (new RequestShares()).new ResponseShares();
		
		if(classIdentifier.equals(RequestLike.ResponseLike.class.getSimpleName()))
			return (new RequestLike()).new ResponseLike();
		
		if(classIdentifier.equals(RequestList.ResponseList.class.getSimpleName()))
			return (new RequestList()).new ResponseList();
		
		if(classIdentifier.equals(RequestMessages.ResponseMessages.class.getSimpleName()))
			return (new RequestMessages()).new ResponseMessages();
		
		if(classIdentifier.equals(RequestMessage.ResponseMessage.class.getSimpleName()))
			return (new RequestMessage()).new ResponseMessage();
		
		if(classIdentifier.equals(RequestUsers.ResponseUsers.class.getSimpleName()))
			return (new RequestUsers()).new ResponseUsers();
		
		if(classIdentifier.equals(RequestGames.ResponseGames.class.getSimpleName()))
			return (new RequestGames()).new ResponseGames();
		
		if(classIdentifier.equals(RequestGames.ResponseResult.class.getSimpleName()))
			return (new RequestGames()).new ResponseResult();
		
		if(classIdentifier.equals(RequestEvents.ResponseEvents.class.getSimpleName()))
			return (new RequestEvents()).new ResponseEvents();
		
		if(classIdentifier.equals(RequestEvent.ResponseEvent.class.getSimpleName()))
			return (new RequestEvent()).new ResponseEvent();
		
		if(classIdentifier.equals(RequestContacts.ResponseContacts.class.getSimpleName()))
			return (new RequestContacts()).new ResponseContacts();

		if(classIdentifier.equals(RequestChatbot.ResponseChatbot.class.getSimpleName()))
			return (new RequestChatbot()).new ResponseChatbot();

		if(classIdentifier.equals(RequestChatbotUpdate.RequestChatbotSession.class.getSimpleName()))
			return (new RequestChatbotUpdate()).new RequestChatbotSession();

		// try to handle message with class name
		try {
			Class<?> c = Class.forName(ContainerBase.class.getPackage().getName() + "." + classIdentifier);
			
			if(c != null)
			{
				Object object = c.newInstance();
				
				if(object != null && object instanceof FTMessage)
					return (FTMessage)object;
			}
		} catch (Exception e) {

		}
		
		return null;
	}
}
