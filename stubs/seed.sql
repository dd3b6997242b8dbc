-- Backend stand-in: the seed data of its H2 database (MODE=MSSQLServer), loaded at start.
-- Cloud tables (MA 0x11) in PUBLIC; the cloud copies of the low-layer server's tables carry its
-- id as a suffix (RoomInfo@<guid with underscores>); the low-layer server's own tables (MA 0x51)
-- live in the schema LL_<guid with underscores>. One low-layer server:
-- 3F2504E0-4F89-11D3-9A0C-0305E82C3301 with building 1 (landlord 13800000001, UI version 0,
-- and assistant 13800000003) and building 2 (landlord 13800000002, UI version 1).

CREATE TABLE UserInfo (
    [Index] INT IDENTITY(1,1) PRIMARY KEY,
    strPhoneNo VARCHAR(20) NOT NULL UNIQUE,
    strLoginAccounts VARCHAR(20),
    strPassword NVARCHAR(50) NOT NULL,
    strUserName NVARCHAR(50),
    nSex INT DEFAULT 2 NOT NULL,
    nType INT NOT NULL,
    nState INT DEFAULT 0 NOT NULL,
    nUseFunc INT DEFAULT 0 NOT NULL,
    UiVersion INT DEFAULT 0 NOT NULL,
    nVipLevel INT DEFAULT 0 NOT NULL,
    dtBirthdate DATETIME,
    strAddress NVARCHAR(100),
    strCertificate VARCHAR(18),
    strLandlordPhoneNo VARCHAR(20),
    strEnAccount VARCHAR(40),
    -- The phone the account logs in from (MA 0x04's expand JSON); NULL until its first log-in.
    strIMEI VARCHAR(50),
    strModel NVARCHAR(100)
);
CREATE TABLE SecurityCode (
    strPhoneNo VARCHAR(20) PRIMARY KEY,
    nCode INT NOT NULL
);
-- UserIdentity: 2 landlord, 8 assistant manager; BuildingID 0 means every building of the server.
CREATE TABLE LandlordManageScope (
    ID INT IDENTITY(1,1) PRIMARY KEY,
    LandlordID INT NOT NULL,
    LowLayerServiceGuid VARCHAR(36) NOT NULL,
    BuildingID INT NOT NULL,
    UserIdentity INT NOT NULL
);
-- State: 1 waiting for the landlord, 2 and 3 handed back to the renter.
CREATE TABLE SetCardRequestInfo (
    ID INT IDENTITY(1,1) PRIMARY KEY,
    LanlordPhoneNO VARCHAR(20) NOT NULL,
    TenantPhoneNO VARCHAR(20) NOT NULL,
    LowLayerServiceGuid VARCHAR(36) NOT NULL,
    AreaID INT NOT NULL,
    RoomID INT NOT NULL,
    State INT NOT NULL,
    ExtendData NVARCHAR(500),
    RequestTime DATETIME NOT NULL,
    ExpiredTime DATETIME NOT NULL
);
CREATE TABLE QRCodeInfo (
    nIndex INT IDENTITY(1,1) PRIMARY KEY,
    nType INT NOT NULL,
    strServerID VARCHAR(36) NOT NULL,
    nDoorID INT NOT NULL,
    strContent NVARCHAR(200) NOT NULL,
    strLanlordAccount VARCHAR(20) NOT NULL
);
CREATE TABLE QRCodeInfoEx (
    nIndex INT IDENTITY(1,1) PRIMARY KEY,
    nType INT NOT NULL,
    strServerID VARCHAR(36) NOT NULL,
    nDoorID INT NOT NULL,
    strContent NVARCHAR(200) NOT NULL,
    strLanlordAccount VARCHAR(20) NOT NULL
);
CREATE TABLE PersonelInsurance (
    ID INT IDENTITY(1,1) PRIMARY KEY,
    TenantID INT NOT NULL,
    dtStart DATETIME,
    dtEnd DATETIME
);

-- Cloud copies of the low-layer server's data. Entity 65 is a building, 66 a room.
CREATE TABLE [AreaInfo@3F2504E0_4F89_11D3_9A0C_0305E82C3301] (
    nID INT PRIMARY KEY,
    strName NVARCHAR(50) NOT NULL
);
CREATE TABLE [BuildingExtInfo@3F2504E0_4F89_11D3_9A0C_0305E82C3301] (
    BuildingID INT PRIMARY KEY,
    GPSType INT NOT NULL,
    Longitude DOUBLE,
    Latitude DOUBLE
);
CREATE TABLE [RoomInfo@3F2504E0_4F89_11D3_9A0C_0305E82C3301] (
    nID INT PRIMARY KEY,
    strFullName NVARCHAR(50) NOT NULL,
    Floor INT NOT NULL,
    strServerId VARCHAR(36) NOT NULL
);
CREATE TABLE [BuildingRoomInfo@3F2504E0_4F89_11D3_9A0C_0305E82C3301] (
    ContainerEntityID INT NOT NULL,
    ContainerID INT NOT NULL,
    ChildEntityID INT NOT NULL,
    ChildID INT NOT NULL
);
-- UserID is the low-layer person (CardHolderTable.nID); MAXPersonnelID the cloud account index.
CREATE TABLE [PersonnelRoomInfo@3F2504E0_4F89_11D3_9A0C_0305E82C3301] (
    UserID INT NOT NULL,
    BuildingID INT NOT NULL,
    RoomID INT NOT NULL,
    UserName NVARCHAR(50),
    strCertificate VARCHAR(18),
    MAXPersonnelID VARCHAR(20)
);
CREATE TABLE [MJAreaAuthorInfo@3F2504E0_4F89_11D3_9A0C_0305E82C3301] (
    AuthorRecordID INT IDENTITY(1,1) PRIMARY KEY,
    AreaID INT NOT NULL,
    PersonnelID INT NOT NULL,
    IsPersonnel BIT NOT NULL,
    IsEnabled BIT NOT NULL,
    PhoneNo VARCHAR(20),
    FullName NVARCHAR(50),
    IdCardNo VARCHAR(18),
    ExpireTime DATETIME
);
-- CardType 0 IC card, 1 ID card; CardState bit 0 set when the card is activated.
CREATE TABLE [MJPersonelCardInfo@3F2504E0_4F89_11D3_9A0C_0305E82C3301] (
    CardNo BIGINT PRIMARY KEY,
    PersonnelID INT NOT NULL,
    CardType INT NOT NULL,
    CardState INT NOT NULL,
    HardwareCardType INT NOT NULL,
    ValidStartTime DATETIME,
    ValidEndTime DATETIME
);

INSERT INTO UserInfo ([Index], strPhoneNo, strLoginAccounts, strPassword, strUserName, nSex, nType, nState, nUseFunc, UiVersion, dtBirthdate, strAddress, strCertificate, strLandlordPhoneNo) VALUES
(1, '13800000001', '13800000001', '123456', '王房东', 0, 2, 1, 31, 0, '1970-05-01', '深圳市南山区科技路1号', '440301197005010010', NULL),
(2, '13800000002', '13800000002', '123456', '李房东', 1, 2, 1, 31, 1, '1975-08-12', '深圳市福田区华强路2号', '440301197508120027', NULL),
(3, '13800000003', '13800000003', '123456', '陈管理', 0, 8, 1, 1, 1, '1988-03-20', '深圳市南山区科技路1号', '440301198803200032', '13800000001'),
(4, '13800000004', '13800000004', '123456', '张租客', 0, 1, 1, 0, 0, '1992-11-02', '湖南省长沙市岳麓区', '430104199211020012', '13800000001'),
(5, '13800000005', '13800000005', '123456', '刘租客', 1, 1, 1, 0, 1, '1995-06-18', '广东省梅州市梅江区', '441402199506180044', '13800000002');
ALTER TABLE UserInfo ALTER COLUMN [Index] RESTART WITH 100;
-- 何租客 last logged in on another phone, so this one needs an SMS code (AccountHandler).
INSERT INTO UserInfo (strPhoneNo, strLoginAccounts, strPassword, strUserName, nSex, nType, nState, nUseFunc, UiVersion, dtBirthdate, strAddress, strCertificate, strLandlordPhoneNo, strIMEI, strModel) VALUES
('13800000009', '13800000009', '123456', '何租客', 0, 1, 1, 0, 1, '1996-01-01', '深圳市南山区科技路1号', '440301199601010032', '13800000001', '860000000000009', '旧手机');

INSERT INTO LandlordManageScope (LandlordID, LowLayerServiceGuid, BuildingID, UserIdentity) VALUES
(1, '3F2504E0-4F89-11D3-9A0C-0305E82C3301', 1, 2),
(2, '3F2504E0-4F89-11D3-9A0C-0305E82C3301', 2, 2),
(3, '3F2504E0-4F89-11D3-9A0C-0305E82C3301', 1, 8);

INSERT INTO SetCardRequestInfo (LanlordPhoneNO, TenantPhoneNO, LowLayerServiceGuid, AreaID, RoomID, State, ExtendData, RequestTime, ExpiredTime) VALUES
('13800000001', '13800000005', '3F2504E0-4F89-11D3-9A0C-0305E82C3301', 1, 2, 1, NULL,
 DATEADD('DAY', -1, CAST(CURRENT_DATE AS TIMESTAMP)), DATEADD('DAY', 6, CAST(CURRENT_DATE AS TIMESTAMP)));

-- nDoorID holds the building id: the app makes a building's code with it and reads it back so.
INSERT INTO QRCodeInfo (nType, strServerID, nDoorID, strContent, strLanlordAccount) VALUES
(1, '3F2504E0-4F89-11D3-9A0C-0305E82C3301', 1, 'http://weixin.qq.com/q/renteria-building-1', '13800000001');
INSERT INTO QRCodeInfoEx (nType, strServerID, nDoorID, strContent, strLanlordAccount) VALUES
(2, '3F2504E0-4F89-11D3-9A0C-0305E82C3301', 2, 'http://weixin.qq.com/q/renteria-building-2', '13800000002');

INSERT INTO PersonelInsurance (TenantID, dtStart, dtEnd) VALUES
(1001, '2026-01-01', '2026-12-31');

INSERT INTO [AreaInfo@3F2504E0_4F89_11D3_9A0C_0305E82C3301] VALUES
(1, '阳光公寓'),
(2, '幸福家园');
INSERT INTO [BuildingExtInfo@3F2504E0_4F89_11D3_9A0C_0305E82C3301] VALUES
(1, 1, 113.9430, 22.5400),
(2, 0, NULL, NULL);
INSERT INTO [RoomInfo@3F2504E0_4F89_11D3_9A0C_0305E82C3301] VALUES
(1, '101', 1, '3F2504E0-4F89-11D3-9A0C-0305E82C3301'),
(2, '102', 1, '3F2504E0-4F89-11D3-9A0C-0305E82C3301'),
(3, '201', 2, '3F2504E0-4F89-11D3-9A0C-0305E82C3301'),
(4, '202', 2, '3F2504E0-4F89-11D3-9A0C-0305E82C3301'),
(5, '101', 1, '3F2504E0-4F89-11D3-9A0C-0305E82C3301'),
(6, '201', 2, '3F2504E0-4F89-11D3-9A0C-0305E82C3301');
INSERT INTO [BuildingRoomInfo@3F2504E0_4F89_11D3_9A0C_0305E82C3301] VALUES
(65, 1, 66, 1),
(65, 1, 66, 2),
(65, 1, 66, 3),
(65, 1, 66, 4),
(65, 2, 66, 5),
(65, 2, 66, 6);
INSERT INTO [PersonnelRoomInfo@3F2504E0_4F89_11D3_9A0C_0305E82C3301] VALUES
(1001, 1, 1, '张租客', '430104199211020012', '4'),
(1003, 1, 2, '赵六', '440301199001010055', NULL),
(1002, 2, 6, '刘租客', '441402199506180044', '5');
INSERT INTO [MJAreaAuthorInfo@3F2504E0_4F89_11D3_9A0C_0305E82C3301] (AreaID, PersonnelID, IsPersonnel, IsEnabled, PhoneNo, FullName, IdCardNo, ExpireTime) VALUES
(1, 1001, 1, 1, '13800000004', '张租客', '430104199211020012', '2027-06-30 23:59:59'),
(1, 1003, 1, 1, '13700000006', '赵六', '440301199001010055', '2027-03-31 23:59:59'),
(2, 1002, 1, 1, '13800000005', '刘租客', '441402199506180044', '2027-12-31 23:59:59');
INSERT INTO [MJPersonelCardInfo@3F2504E0_4F89_11D3_9A0C_0305E82C3301] VALUES
(3100000001, 1001, 0, 1, 1, '2026-01-01 00:00:00', '2027-06-30 23:59:59'),
(430104199211020012, 1001, 1, 1, 3, '2026-01-01 00:00:00', '2027-06-30 23:59:59'),
(3100000003, 1003, 0, 0, 1, '2026-01-01 00:00:00', '2027-03-31 23:59:59'),
(3100000002, 1002, 0, 0, 1, '2026-01-01 00:00:00', '2027-12-31 23:59:59');

-- The low-layer server's own database (MA 0x51). Doors 11 and 12 lead into building 1, 21 into
-- building 2; class 58 is a card holder.
CREATE SCHEMA LL_3F2504E0_4F89_11D3_9A0C_0305E82C3301;
SET SCHEMA LL_3F2504E0_4F89_11D3_9A0C_0305E82C3301;
CREATE TABLE CardHolderTable (
    nID INT PRIMARY KEY,
    strName NVARCHAR(50) NOT NULL,
    strSocialSecurity VARCHAR(18)
);
CREATE TABLE ObjectExtData (
    nID INT NOT NULL,
    nClassID INT NOT NULL,
    strFieldName VARCHAR(50) NOT NULL,
    v_String NVARCHAR(200)
);
CREATE TABLE NameObject (
    nID INT PRIMARY KEY,
    strName NVARCHAR(50) NOT NULL,
    nAreaID INT NOT NULL
);
CREATE TABLE CardLog (
    nID INT IDENTITY(1,1) PRIMARY KEY,
    nCardNo VARCHAR(20) NOT NULL,
    nPersonID INT NOT NULL,
    strPersonName NVARCHAR(50),
    nDevice INT NOT NULL,
    nEnterAreaID INT NOT NULL,
    nReadType INT NOT NULL,
    dtStartTime DATETIME NOT NULL
);
CREATE TABLE MobilePhoneOpenDoorLog (
    nID INT IDENTITY(1,1) PRIMARY KEY,
    strPhoneNumber VARCHAR(20) NOT NULL,
    nDeviceID INT NOT NULL,
    dtOperateTime DATETIME NOT NULL
);
CREATE TABLE MobilePhoneOpenDoorLogHelp (
    nID INT PRIMARY KEY,
    nCardHolderID INT NOT NULL
);
-- nAlarmClass -1879048190: a door left open.
CREATE TABLE Alarm (
    nID INT IDENTITY(1,1) PRIMARY KEY,
    nAlarmClass INT NOT NULL,
    nAreaID INT NOT NULL,
    nDeviceID INT NOT NULL,
    dtOccurTime DATETIME NOT NULL,
    bClear TINYINT NOT NULL,
    dtClearTime DATETIME
);

INSERT INTO CardHolderTable VALUES
(1001, '张租客', '430104199211020012'),
(1002, '刘租客', '441402199506180044'),
(1003, '赵六', '440301199001010055');
INSERT INTO ObjectExtData VALUES
(1001, 58, 'NotifyPhoneNumber', '13800000004'),
(1002, 58, 'NotifyPhoneNumber', '13800000005');
INSERT INTO NameObject VALUES
(11, '阳光公寓大门', 1),
(12, '阳光公寓后门', 1),
(21, '幸福家园大门', 2);
-- nReadType as the open-door records read it: -2147482643 (0x800003ED) a card opened the door;
-- 赵六's card, never activated, was refused (1).
INSERT INTO CardLog (nCardNo, nPersonID, strPersonName, nDevice, nEnterAreaID, nReadType, dtStartTime) VALUES
('3100000001', 1001, '张租客', 11, 1, -2147482643, DATEADD('MINUTE', 8 * 60 + 5, CAST(CURRENT_DATE AS TIMESTAMP))),
('3100000003', 1003, '赵六', 12, 1, 1, DATEADD('MINUTE', 12 * 60 + 30, CAST(CURRENT_DATE AS TIMESTAMP)));
INSERT INTO MobilePhoneOpenDoorLog (strPhoneNumber, nDeviceID, dtOperateTime) VALUES
('13800000004', 11, DATEADD('MINUTE', 18 * 60 + 40, CAST(CURRENT_DATE AS TIMESTAMP)));
INSERT INTO MobilePhoneOpenDoorLogHelp VALUES
(1, 1001);
INSERT INTO Alarm (nAlarmClass, nAreaID, nDeviceID, dtOccurTime, bClear, dtClearTime) VALUES
(-1879048190, 1, 12, DATEADD('MINUTE', 12 * 60 + 31, CAST(CURRENT_DATE AS TIMESTAMP)), 1,
 DATEADD('MINUTE', 13 * 60 + 20, CAST(CURRENT_DATE AS TIMESTAMP)));

SET SCHEMA PUBLIC;
-- Messages (NTF and MA 0x11 on DB_NOTIFY): one row per receiver of a message.
CREATE TABLE NotifyInfo (
    ID BIGINT IDENTITY PRIMARY KEY,
    Type INT NOT NULL,
    Content NVARCHAR(2000),
    CreateTime DATETIME NOT NULL,
    FromType INT NOT NULL,
    FromId VARCHAR(50) NOT NULL,
    FromName NVARCHAR(50),
    ToType INT NOT NULL,
    ToId VARCHAR(50) NOT NULL,
    ToName NVARCHAR(50),
    IsRead BIT DEFAULT 0 NOT NULL,
    ReadTime DATETIME
);
INSERT INTO NotifyInfo (Type, Content, CreateTime, FromType, FromId, FromName, ToType, ToId, ToName, IsRead) VALUES
(1, '房东您好，302房的热水器坏了', '2026-01-05 09:30:00', 1, '13800000005', '刘租客', 1, '13800000002', '李房东', 0);
