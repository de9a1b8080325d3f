-- Schema of webhard3.db, the database SQLiteAssetHelper copies from assets/databases on first use.
-- Rebuild the .db from this file after a change:
--   python3 -c "import sqlite3; c = sqlite3.connect('webhard3.db'); c.executescript(open('webhard3.sql').read()); c.close()"
-- user_version must equal Config.DATABASE_VERSION, so the copied database needs no upgrade script.

-- Upload queue (UploadFileTable, UploadContentProvider).
CREATE TABLE uploadTable (
    idx INTEGER PRIMARY KEY AUTOINCREMENT,
    userId TEXT,
    folderManagementNumber INTEGER,
    fileName TEXT,
    fileSize INTEGER,
    doSize INTEGER DEFAULT 0,
    callType TEXT,
    encryptAlternative TEXT,
    fileManagementNumber INTEGER,
    fileOwnerId TEXT,
    filePath TEXT,
    serverPath TEXT,
    cachePath TEXT,
    status INTEGER,
    createdAt INTEGER,
    uploadUri TEXT
);

-- Download queue (DownloadFileTable, DownloadContentProvider).
CREATE TABLE downloadTable (
    idx INTEGER PRIMARY KEY AUTOINCREMENT,
    userId TEXT,
    fileName TEXT,
    fileSize INTEGER,
    doSize INTEGER DEFAULT 0,
    callType TEXT,
    fileManagementNumber INTEGER,
    fileOwnerId TEXT,
    filePath TEXT,
    serverPath TEXT,
    cachePath TEXT,
    status INTEGER,
    createdAt INTEGER
);

-- Received push messages (PushMessageTable, PushMessageContentProvider). readTime 0 means unread.
CREATE TABLE pushMessageTable (
    idx INTEGER PRIMARY KEY AUTOINCREMENT,
    userId TEXT,
    title TEXT,
    message TEXT,
    url TEXT,
    method TEXT,
    param TEXT,
    receivedTime INTEGER,
    readTime INTEGER DEFAULT 0
);

PRAGMA user_version = 1;
