/*
 * Writes the call log, contacts and SMS to XML files in the app's internal storage, and restores
 * them from such files into the Android content providers. Each backup checks its read permission,
 * queries a provider, writes one root element with VER, OS and COUNT attributes and child elements
 * for the rows, then fills in a result describing the file. Each restore reads the file with an
 * XmlPullParser, turns record elements into ContentProviderOperations, and applies them in batches
 * of just over 500, reporting progress through ProgressListener. A contact restore also collects
 * photo files as PhotoEntry objects, and attachPhotos writes them once the batch results give each
 * raw contact's URI.
 */
package app.backup;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import app.util.AppStorage;
import app.util.DefaultSmsChecker;
import app.selection.ContactSelection;

import androidx.core.content.PermissionChecker;

import app.util.IoUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class BackupHelper {
	
	/** A contact photo file and the index of the batch result whose raw contact it belongs to. */
	public static class PhotoEntry {
		public File photoFile;
		public int resultIndex;
	}
	
	/** Receives the total number of records and the number processed so far. */
	public interface ProgressListener {
		void onProgress(int total, int done);
	}
	
	/**
	 * Compares canonical paths, so "." and ".." segments and symbolic links are resolved before
	 * the prefix test. Any IOException from resolving a path gives false, so the file is rejected.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String base = dir.getCanonicalPath();
			// The trailing separator stops a sibling with a longer name from passing: with base
			// "/data/bk", "/data/bk2/p.jpg" would match a bare prefix, but it does not match
			// "/data/bk/".
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Copies each photo file into the display_photo entry under the raw-contact URI returned by
	 * applyBatch. The list and the results must come from the same batch, because resultIndex is a
	 * position in that results array. IOExceptions are swallowed, so a failed photo skips only
	 * that photo. Other throwables close the streams and propagate.
	 */
	public static void attachPhotos(List<PhotoEntry> list, ContentProviderResult[] results, ContentResolver resolver) {
		Uri rawContactUri;
		
		if (list.size() != 0) {
			byte[] buffer = new byte[2048];
			
			for (PhotoEntry entry : list) {
				// Skips entries whose index lies beyond the results, whose file has disappeared,
				// or whose operation produced no URI.
				if (entry.resultIndex < results.length && entry.photoFile.exists() && (rawContactUri = results[entry.resultIndex].uri) != null) {
					Uri photoUri = Uri.withAppendedPath(rawContactUri, "display_photo");
					FileInputStream fileInputStream = null;
					FileOutputStream fileOutputStream = null;
					AssetFileDescriptor afd = null;
					
					try {
						fileInputStream = new FileInputStream(entry.photoFile);
						afd = resolver.openAssetFileDescriptor(photoUri, "rw");
						fileOutputStream = afd.createOutputStream();
						
						// Streams through a 2 KB buffer until read returns -1, so a photo of any
						// size is copied without being loaded whole.
						for (int i = fileInputStream.read(buffer);
						     i >= 0;
						     i = fileInputStream.read(buffer)) {
							fileOutputStream.write(buffer, 0, i);
						}
					} catch (IOException ignored) {
					} catch (Throwable th) {
						IoUtils.closeQuietly(fileInputStream);
						IoUtils.closeQuietly(afd);
						IoUtils.closeQuietly(fileOutputStream);
						throw th;
					}
					IoUtils.closeQuietly(fileInputStream);
					IoUtils.closeQuietly(afd);
					IoUtils.closeQuietly(fileOutputStream);
				}
			}
		}
	}
	
	/**
	 * Returns an empty result with no path when READ_CALL_LOG is not granted (a non-zero check
	 * result), when the query returns null or no rows, or when an IOException occurs. Only a full
	 * pass fills in path, size, name and count.
	 */
	public static BackupResult backupCallLog(Context context) {
		FileOutputStream fileOutputStream = null;
		int i = 0;
		CallLogBackupResult backupResult = new CallLogBackupResult();
		if (PermissionChecker.checkSelfPermission(context, "android.permission.READ_CALL_LOG") != 0) {
			return backupResult;
		}
		File file = new File(AppStorage.getInternalDir(), "call-log.xcf");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException ignored) {
			}
		}
		Cursor cursor = null;
		
		try {
			// Opening the stream truncates any earlier call-log.xcf. An empty or null cursor
			// therefore leaves a zero-length file even though the result stays empty.
			FileOutputStream outputStream = new FileOutputStream(file);
			
			try {
				cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
				if (cursor == null) {
					IoUtils.closeQuietly(outputStream);
					if (cursor != null) {
						cursor.close();
					}
					return backupResult;
				} else if (cursor.getCount() == 0) {
					IoUtils.closeQuietly(outputStream);
					cursor.close();
					return backupResult;
				} else {
					XmlSerializer newSerializer = Xml.newSerializer();
					newSerializer.setOutput(outputStream, "UTF-8");
                    newSerializer.startDocument("UTF-8", true);
                    newSerializer.startTag(null, "X-CALL-LOG");
                    newSerializer.attribute(null, "VER", "1");
                    newSerializer.attribute(null, "OS", "ANDROID");
                    // COUNT is taken from the cursor before iteration. The restore methods read it
                    // only as the progress total.
                    newSerializer.attribute(null, "COUNT", String.valueOf(cursor.getCount()));
                    
                    // Column positions are resolved once and reused for every row, instead of
                    // being looked up for each record.
                    CallLogRecord.CallLogColumns columns = new CallLogRecord.CallLogColumns(cursor);
                    int rows = 0;
                    while (cursor.moveToNext()) {
                    	CallLogRecord callLogRecord = new CallLogRecord();
                    	callLogRecord.readCursor(cursor, columns);
                    	callLogRecord.writeXml(newSerializer);
                    	rows++;
                    }
                    newSerializer.endTag(null, "X-CALL-LOG");
                    newSerializer.endDocument();
                    i = rows;
                    fileOutputStream = outputStream;
					IoUtils.closeQuietly(fileOutputStream);
                    // The size is read only after the stream is closed, so it reflects the whole
                    // flushed document.
                    backupResult.path = file.getAbsolutePath();
                    backupResult.size = file.length();
                    backupResult.name = "call-log";
                    backupResult.count = i;
                    IoUtils.closeQuietly((Closeable) null);
                    cursor.close();
                    return backupResult;
                }
			} catch (IOException e) {
				fileOutputStream = outputStream;
				IoUtils.closeQuietly(fileOutputStream);
				if (cursor == null) {
					return backupResult;
				}
				cursor.close();
				return backupResult;
			} catch (Throwable th) {
				fileOutputStream = outputStream;
				IoUtils.closeQuietly(fileOutputStream);
				if (cursor != null) {
					cursor.close();
				}
				throw th;
			}
		} catch (IOException e) {
			IoUtils.closeQuietly(fileOutputStream);
			if (cursor == null) {
				return backupResult;
			}
			cursor.close();
			return backupResult;
		} catch (Throwable t) {
			IoUtils.closeQuietly(fileOutputStream);
			if (cursor != null) {
				cursor.close();
			}
			throw t;
		}
	}
	
	/**
	 * Backs up contacts the same way as the call log, but nests a second Data query per contact
	 * and may save photos alongside the XML through the result object.
	 */
	public static BackupResult backupContacts(Context context) {
		FileOutputStream fileOutputStream = null;
		int i = 0;
		ContactBackupResult contactBackupResult = new ContactBackupResult();
		if (PermissionChecker.checkSelfPermission(context, "android.permission.READ_CONTACTS") != 0) {
			return contactBackupResult;
		}
		File file = new File(AppStorage.getInternalDir(), "contacts.xvf");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException ignored) {
			}
		}
		Cursor cursor = null;
		
		try {
			FileOutputStream outputStream = new FileOutputStream(file);
			
			try {
				ContentResolver contentResolver = context.getContentResolver();
				// The loop reads these columns by position: 0 is _id, 1 is starred and 2 is
				// photo_uri.
				cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{"_id", "starred", "photo_uri"}, null, null, null);
				if (cursor == null) {
					IoUtils.closeQuietly(outputStream);
					if (cursor != null) {
						cursor.close();
					}
					return contactBackupResult;
				} else if (cursor.getCount() == 0) {
					IoUtils.closeQuietly(outputStream);
					cursor.close();
					return contactBackupResult;
				} else {
					XmlSerializer newSerializer = Xml.newSerializer();
					newSerializer.setOutput(outputStream, "UTF-8");
                    newSerializer.startDocument("UTF-8", true);
                    newSerializer.startTag(null, "X-VCARD");
                    newSerializer.attribute(null, "VER", "1");
                    newSerializer.attribute(null, "OS", "ANDROID");
                    newSerializer.attribute(null, "COUNT", String.valueOf(cursor.getCount()));
                    // Groups are written before any contact element. On restore they are therefore
                    // created and added to the ContactSelection before any contact's operations
                    // are built from it.
                    ContactGroupsXml.writeGroups(contentResolver, newSerializer);
                    int rows = 0;
                    while (cursor.moveToNext()) {
                    	String contactId = cursor.getString(0);
                    	// Fetches every data row of this contact, such as names, phones and
                    	// emails, by contact_id. A null cursor skips the contact without counting
                    	// it.
                    	Cursor query = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, "contact_id=?", new String[]{contactId}, null);
                    	if (query != null) {
                    		String starred = cursor.getString(1);
                    		if (query.getCount() > 0) {
                    			String photoUri = cursor.getString(2);
                    			// When savePhoto returns false, the photo URI is cleared, so the
                    			// record is written without a photo reference rather than pointing
                    			// at a file that was not saved.
                    			if (!TextUtils.isEmpty(photoUri) && !contactBackupResult.savePhoto(contactId, photoUri)) {
                    				photoUri = null;
                    			}
                    			ContactRecord contactRecord = new ContactRecord();
                    			contactRecord.setInfo(starred, contactId, photoUri);
                    			contactRecord.readData(query);
                    			query.close();
                    			contactRecord.writeXml(newSerializer);
                    		} else {
                    			query.close();
                    		}
                    		// Contacts with no data rows are counted here but produce no element,
                    		// so count can exceed the number of written records.
                    		rows++;
                    	}
                    }
                    newSerializer.endTag(null, "X-VCARD");
                    newSerializer.endDocument();
                    i = rows;
                    fileOutputStream = outputStream;
					IoUtils.closeQuietly(fileOutputStream);
                    contactBackupResult.path = file.getAbsolutePath();
                    // Adds the XML length to whatever size the result already holds, instead of
                    // replacing it as the call-log and SMS backups do.
                    contactBackupResult.size += file.length();
                    contactBackupResult.name = "contact";
                    contactBackupResult.count = i;
                    IoUtils.closeQuietly((Closeable) null);
                    cursor.close();
                    return contactBackupResult;
                }
			} catch (IOException e) {
				fileOutputStream = outputStream;
				IoUtils.closeQuietly(fileOutputStream);
				if (cursor == null) {
					return contactBackupResult;
				}
				cursor.close();
				return contactBackupResult;
			} catch (Throwable th) {
				fileOutputStream = outputStream;
				IoUtils.closeQuietly(fileOutputStream);
				if (cursor != null) {
					cursor.close();
				}
				throw th;
			}
		} catch (IOException e) {
			IoUtils.closeQuietly(fileOutputStream);
			if (cursor == null) {
				return contactBackupResult;
			}
			cursor.close();
			return contactBackupResult;
		} catch (Throwable t) {
			IoUtils.closeQuietly(fileOutputStream);
			if (cursor != null) {
				cursor.close();
			}
			throw t;
		}
	}
	
	/**
	 * Mirrors backupCallLog for the SMS provider, guarded by READ_SMS and writing sms.xsf under an
	 * X-SHORT-MSG root.
	 */
	public static BackupResult backupSms(Context context) {
		FileOutputStream fileOutputStream = null;
		int i = 0;
		SmsBackupResult smsBackupResult = new SmsBackupResult();
		if (PermissionChecker.checkSelfPermission(context, "android.permission.READ_SMS") != 0) {
			return smsBackupResult;
		}
		File file = new File(AppStorage.getInternalDir(), "sms.xsf");
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException ignored) {
			}
		}
		Cursor cursor = null;
		
		try {
			FileOutputStream outputStream = new FileOutputStream(file);
			
			try {
				cursor = context.getContentResolver().query(Telephony.Sms.CONTENT_URI, null, null, null, null);
				if (cursor == null) {
					IoUtils.closeQuietly(outputStream);
					if (cursor != null) {
						cursor.close();
					}
					return smsBackupResult;
				} else if (cursor.getCount() == 0) {
					IoUtils.closeQuietly(outputStream);
					cursor.close();
					return smsBackupResult;
				} else {
					XmlSerializer newSerializer = Xml.newSerializer();
					newSerializer.setOutput(outputStream, "UTF-8");
                    newSerializer.startDocument("UTF-8", true);
                    newSerializer.startTag(null, "X-SHORT-MSG");
                    newSerializer.attribute(null, "VER", "1");
                    newSerializer.attribute(null, "OS", "ANDROID");
                    newSerializer.attribute(null, "COUNT", String.valueOf(cursor.getCount()));
                    
                    // Column indexes are resolved once for the cursor and shared by every SmsXml
                    // row.
                    SmsXml.ColumnIndexes columnIndexes = new SmsXml.ColumnIndexes(cursor);
                    int rows = 0;
                    while (cursor.moveToNext()) {
                    	SmsXml smsXml = new SmsXml();
                    	smsXml.readCursor(cursor, columnIndexes);
                    	smsXml.writeXml(newSerializer);
                    	rows++;
                    }
                    newSerializer.endTag(null, "X-SHORT-MSG");
                    newSerializer.endDocument();
                    i = rows;
                    fileOutputStream = outputStream;
					IoUtils.closeQuietly(fileOutputStream);
                    smsBackupResult.path = file.getAbsolutePath();
                    smsBackupResult.size = file.length();
                    smsBackupResult.name = "sms";
                    smsBackupResult.count = i;
                    IoUtils.closeQuietly((Closeable) null);
                    cursor.close();
                    return smsBackupResult;
                }
			} catch (IOException e) {
				fileOutputStream = outputStream;
				IoUtils.closeQuietly(fileOutputStream);
				if (cursor == null) {
					return smsBackupResult;
				}
				cursor.close();
				return smsBackupResult;
			} catch (Throwable th) {
				fileOutputStream = outputStream;
				IoUtils.closeQuietly(fileOutputStream);
				if (cursor != null) {
					cursor.close();
				}
				throw th;
			}
		} catch (IOException e) {
			IoUtils.closeQuietly(fileOutputStream);
			if (cursor == null) {
				return smsBackupResult;
			}
			cursor.close();
			return smsBackupResult;
		} catch (Throwable t) {
			IoUtils.closeQuietly(fileOutputStream);
			if (cursor != null) {
				cursor.close();
			}
			throw t;
		}
	}
	
	/**
	 * Takes the path of the backup file itself. Returns 1 when WRITE_CALL_LOG is not granted, 2
	 * when the file cannot be opened or the XML fails to parse, and 0 once parsing reaches the
	 * end. Failed batch inserts do not change the result.
	 */
	public static int restoreCallLog(String str, Context context, ProgressListener progressListener) {
		FileInputStream fileInputStream;
		if (PermissionChecker.checkSelfPermission(context, "android.permission.WRITE_CALL_LOG") != 0) {
			return 1;
		}
		XmlPullParser newPullParser = Xml.newPullParser();
		FileInputStream openedStream = null;

		try {
			fileInputStream = new FileInputStream(str);
			try {
				newPullParser.setInput(fileInputStream, "UTF-8");
				// Record tags count only after the X-CALL-LOG root has been seen, so matching
				// elements outside that root are ignored.
				boolean started = false;
				int eventType = newPullParser.getEventType();
				ArrayList<ContentProviderOperation> arrayList = new ArrayList<>();
				int total = 0;
				int recordCount = 0;
				
				while (eventType != XmlPullParser.END_DOCUMENT) {
					try {
						if (eventType == XmlPullParser.START_TAG) {
							String name = newPullParser.getName();
							if (TextUtils.equals(name, "X-CALL-LOG")) {
								String attributeValue = newPullParser.getAttributeValue((String) null, "COUNT");
								
								if (!TextUtils.isEmpty(attributeValue)) {
									// Without a COUNT attribute the total stays 0, and listeners
									// receive a total of 0 with a growing done count.
									total = Integer.parseInt(attributeValue);
								}
								if (progressListener != null) {
									progressListener.onProgress(total, 0);
								}
								started = true;
							} else if (CallLogRecord.isCallLogTag(name) && started) {
								CallLogRecord callLogRecord = new CallLogRecord();
								callLogRecord.readXml(newPullParser);
								
								// Skipped records still advance the progress count, so done can
								// reach the header total even when fewer calls are inserted.
								if (!callLogRecord.shouldSkip()) {
									arrayList.add(callLogRecord.buildInsertOperation());
								}
								if (progressListener != null) {
									recordCount++;
									progressListener.onProgress(total, recordCount);
								}
							}
						}
						
						// apply in chunks so a single batch does not grow too large
						if (arrayList.size() > 500) {
							
							try {
								// An exception from applyBatch is swallowed and the list is still
								// cleared, so that batch's rows are dropped while parsing carries
								// on.
								context.getContentResolver().applyBatch("call_log", arrayList);
							} catch (Exception e) {
							}
							arrayList.clear();
						}
						eventType = newPullParser.next();
					} catch (XmlPullParserException | IOException e) {
						openedStream = fileInputStream;
						IoUtils.closeQuietly(openedStream);
						// A parse or read error mid-file returns 2. Batches already applied stay
						// in the provider.
						return 2;
					}
				}
				// Flushes the remainder, at most 501 operations, since the in-loop flush fires as
				// soon as the list exceeds 500.
				if (arrayList.size() > 0) {
					
					try {
						context.getContentResolver().applyBatch("call_log", arrayList);
					} catch (Exception e2) {
						Log.e("------", e2.getMessage());
					}
				}
				IoUtils.closeQuietly(fileInputStream);
				return 0;
			} catch (XmlPullParserException e) {
				openedStream = fileInputStream;
				IoUtils.closeQuietly(openedStream);
			} catch (Throwable th) {
				openedStream = fileInputStream;
				IoUtils.closeQuietly(openedStream);
				throw th;
			}
		} catch (IOException ignored) {
		}
		IoUtils.closeQuietly(openedStream);
		return 2;
	}
	
	/**
	 * Unlike the other restores, str is the backup directory: the XML and the photo files are both
	 * resolved inside it. The return codes follow restoreCallLog, except that any Exception during
	 * parsing, including a malformed COUNT, returns 2.
	 */
	public static int restoreContacts(String str, Context context, ProgressListener progressListener) {
		FileInputStream fileInputStream;
		if (PermissionChecker.checkSelfPermission(context, "android.permission.WRITE_CONTACTS") != 0) {
			return 1;
		}
		XmlPullParser newPullParser = Xml.newPullParser();
		ContentResolver contentResolver = context.getContentResolver();
		FileInputStream openedStream = null;

		try {
			fileInputStream = new FileInputStream(new File(str, "contacts.xvf"));
			try {
				newPullParser.setInput(fileInputStream, "UTF-8");
				boolean started = false;
				int eventType = newPullParser.getEventType();
				ContactSelection contactSelection = new ContactSelection();
				ArrayList<ContentProviderOperation> arrayList = new ArrayList<>();
				List<PhotoEntry> linkedList = new LinkedList<>();
				int total = 0;
				int i = 0;
				
				// 1 and 2 are XmlPullParser.END_DOCUMENT and START_TAG.
				while (eventType != 1) {
					try {
						if (eventType == 2) {
							String name = newPullParser.getName();
							if (TextUtils.equals(name, "X-VCARD")) {
								String attributeValue = newPullParser.getAttributeValue((String) null, "COUNT");
								
								if (!TextUtils.isEmpty(attributeValue)) {
									total = Integer.parseInt(attributeValue);
								}
								if (progressListener != null) {
									progressListener.onProgress(total, 0);
								}
								started = true;
							} else if (ContactRecord.isContactTag(name) && started) {
								ContactRecord contactRecord = new ContactRecord();
								contactRecord.readXml(newPullParser);
								
								if (contactRecord.hasPhoto()) {
									File photoFile = new File(str, contactRecord.getPhotoName());
									// Photo names that resolve outside the backup directory, for
									// example through "..", are dropped, and the contact is
									// restored without a photo.
									if (isInsideDir(new File(str), photoFile)) {
										PhotoEntry photoEntry = new PhotoEntry();
										photoEntry.photoFile = photoFile;
										// Records the position the contact's first operation will
										// take in the current batch. If the batch already holds 12
										// operations, this photo gets index 12, and attachPhotos
										// reads results[12].uri.
										photoEntry.resultIndex = arrayList.size();
										linkedList.add(photoEntry);
									}
								}
								// The current batch size is passed so that operations inside the
								// contact can refer back to its first one by batch position.
								arrayList.addAll(contactRecord.buildOperations(arrayList.size(), contactSelection));
								if (progressListener != null) {
									i++;
									progressListener.onProgress(total, i);
								}
							} else if (ContactGroupsXml.isGroupsTag(name) && started) {
								// Creates the parsed groups in the provider immediately and
								// registers them in the selection, so that later contacts'
								// operations can use them.
								contactSelection.addContacts(ContactGroupsXml.createGroups(ContactGroupsXml.parseGroups(newPullParser), context.getContentResolver()));
							}
						}
						
						// The check runs only after a whole contact has been added, so one
						// contact's operations never span two batches and its back-references stay
						// valid.
						if (arrayList.size() > 500) {
							
							try {
								attachPhotos(linkedList, contentResolver.applyBatch("com.android.contacts", arrayList), contentResolver);
							} catch (Exception e) {
							}
							arrayList.clear();
							// Photo indexes are relative to the batch just applied, so they must
							// be cleared together with it. Otherwise old indexes would point into
							// the next batch's results.
							linkedList.clear();
						}
						eventType = newPullParser.next();
					} catch (Exception e) {
						openedStream = fileInputStream;
						IoUtils.closeQuietly(openedStream);
						return 2;
					}
				}
				if (arrayList.size() > 0) {
					
					try {
						attachPhotos(linkedList, contentResolver.applyBatch("com.android.contacts", arrayList), contentResolver);
					} catch (Exception e2) {
					}
				}
				IoUtils.closeQuietly(fileInputStream);
				return 0;
			} catch (Exception ignored) {
				openedStream = fileInputStream;
				IoUtils.closeQuietly(openedStream);
			} catch (Throwable th) {
				openedStream = fileInputStream;
				IoUtils.closeQuietly(openedStream);
				throw th;
			}
		} catch (Exception ignored) {
		}
		IoUtils.closeQuietly(openedStream);
		return 2;
	}
	
	/**
	 * Writing SMS is gated on being the default SMS app rather than on a permission check, and
	 * returns 1 otherwise. str is the file path, and the other results match restoreCallLog.
	 */
	public static int restoreSms(String str, Context context, ProgressListener progressListener) {
		FileInputStream fileInputStream;
		if (DefaultSmsChecker.isDefaultSmsApp()) {
			XmlPullParser newPullParser = Xml.newPullParser();
			FileInputStream openedStream = null;

			try {
				fileInputStream = new FileInputStream(str);
				try {
					newPullParser.setInput(fileInputStream, "UTF-8");
					boolean started = false;
					int eventType = newPullParser.getEventType();
					ArrayList<ContentProviderOperation> arrayList = new ArrayList<>();
					int i = 0;
					int i2 = 0;
					
					while (eventType != 1) {
						try {
							if (eventType == 2) {
								String name = newPullParser.getName();
								if (TextUtils.equals(name, "X-SHORT-MSG")) {
									String attributeValue = newPullParser.getAttributeValue((String) null, "COUNT");
									
									if (!TextUtils.isEmpty(attributeValue)) {
										i = Integer.parseInt(attributeValue);
									}
									if (progressListener != null) {
										progressListener.onProgress(i, 0);
									}
									started = true;
								} else if (SmsXml.isSmsTag(name) && started) {
									SmsXml smsXml = new SmsXml();
									smsXml.readXml(newPullParser);
									
									// Messages without content are not inserted but still count
									// toward progress.
									if (!smsXml.hasNoContent()) {
										arrayList.add(smsXml.buildInsertOperation());
									}
									if (progressListener != null) {
										i2++;
										progressListener.onProgress(i, i2);
									}
								}
							}
							
							if (arrayList.size() > 500) {
								
								try {
									// The authority comes from the Telephony SMS URI instead of a
									// literal, unlike the call-log and contacts batches.
									context.getContentResolver().applyBatch(Telephony.Sms.CONTENT_URI.getAuthority(), arrayList);
								} catch (Exception e) {
								}
								arrayList.clear();
							}
							eventType = newPullParser.next();
						} catch (XmlPullParserException | IOException e) {
							openedStream = fileInputStream;
							IoUtils.closeQuietly(openedStream);
							return 2;
						}
					}
					if (arrayList.size() > 0) {
						
						try {
							context.getContentResolver().applyBatch(Telephony.Sms.CONTENT_URI.getAuthority(), arrayList);
						} catch (Exception e2) {
							Log.e("------", e2.getMessage());
						}
					}
					IoUtils.closeQuietly(fileInputStream);
					return 0;
				} catch (XmlPullParserException e) {
					openedStream = fileInputStream;
					IoUtils.closeQuietly(openedStream);
				} catch (Throwable th) {
					openedStream = fileInputStream;
					IoUtils.closeQuietly(openedStream);
					throw th;
				}
			} catch (IOException ignored) {
			}
			IoUtils.closeQuietly(openedStream);
			return 2;
		}
		return 1;
	}
}
