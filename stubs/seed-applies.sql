-- Backend stand-in: seed data of the check-in applications and account info applications
-- (ApplyHandler), loaded after seed.sql.

-- The waiting application of 刘租客 names the building and room it asks for (CheckInApply's data).
UPDATE SetCardRequestInfo SET ExtendData = '{"buildName":"阳光公寓","floorNo":1,"houseName":"102","qrcodeIndex":1,"qrcodeType":1,"lowPeopleId":0}'
 WHERE TenantPhoneNO = '13800000005' AND State = 1;
-- 刘租客's application for room 201 of 幸福家园, granted by 李房东: she has yet to see it.
INSERT INTO SetCardRequestInfo (LanlordPhoneNO, TenantPhoneNO, LowLayerServiceGuid, AreaID, RoomID, State, ExtendData, RequestTime, ExpiredTime) VALUES
('13800000002', '13800000005', '3F2504E0-4F89-11D3-9A0C-0305E82C3301', 2, 6, 3,
 '{"buildName":"幸福家园","floorNo":2,"houseName":"201","qrcodeIndex":1,"qrcodeType":2,"lowPeopleId":1002}',
 '2026-01-02 10:00:00', '2027-12-31 23:59:59');

-- Account info applications (MA 0x3A/0x3B); nState: 1 applying, 2 refused, 3 accepted.
CREATE TABLE UserInfoApply (
    ID BIGINT IDENTITY PRIMARY KEY,
    strAccount VARCHAR(20) NOT NULL,
    strUserName NVARCHAR(50),
    strPhoneNo VARCHAR(20),
    strAddress NVARCHAR(100),
    nSex INT DEFAULT 2 NOT NULL,
    dtBirthdate DATETIME,
    strCertificate VARCHAR(18),
    nIdType INT DEFAULT 1 NOT NULL,
    UiVersion INT DEFAULT 0 NOT NULL,
    nVipLevel INT DEFAULT 0 NOT NULL,
    dtApplyTime DATETIME,
    nState INT NOT NULL
);
-- The low-layer servers an application goes to.
CREATE TABLE UserInfoApplyServer (
    ApplyID BIGINT NOT NULL,
    LowLayerServiceGuid VARCHAR(36) NOT NULL
);
-- nImageType 4 ID card front, 5 portrait; strImagePath where it was uploaded, strFinalPath where it goes once accepted.
CREATE TABLE UserInfoApplyImage (
    ApplyID BIGINT NOT NULL,
    nImageType INT NOT NULL,
    strImageTypeId VARCHAR(50),
    strImagePath VARCHAR(200),
    strFinalPath VARCHAR(200)
);

-- 周租客, a renter of 李房东 in room 101 of 幸福家园 (person 1020 of the low-layer server, no card
-- yet); the profile tests change his password, the renter tests his room.
INSERT INTO UserInfo (strPhoneNo, strLoginAccounts, strPassword, strUserName, nSex, nType, nState, nUseFunc, UiVersion, dtBirthdate, strAddress, strCertificate, strLandlordPhoneNo) VALUES
('13800000006', '13800000006', '123456', '周租客', 0, 1, 1, 0, 0, '1990-03-07', '江西省赣州市章贡区', '360702199003070017', '13800000002');
INSERT INTO LL_3F2504E0_4F89_11D3_9A0C_0305E82C3301.CardHolderTable (nID, strName, strSocialSecurity) VALUES
(1020, '周租客', '360702199003070017');
INSERT INTO LL_3F2504E0_4F89_11D3_9A0C_0305E82C3301.ObjectExtData VALUES
(1020, 58, 'NotifyPhoneNumber', '13800000006');
INSERT INTO [PersonnelRoomInfo@3F2504E0_4F89_11D3_9A0C_0305E82C3301]
SELECT 1020, 2, 5, '周租客', '360702199003070017', CAST([Index] AS VARCHAR(20)) FROM UserInfo WHERE strPhoneNo = '13800000006';
INSERT INTO [MJAreaAuthorInfo@3F2504E0_4F89_11D3_9A0C_0305E82C3301] (AreaID, PersonnelID, IsPersonnel, IsEnabled, PhoneNo, FullName, IdCardNo, ExpireTime) VALUES
(2, 1020, 1, 1, '13800000006', '周租客', '360702199003070017', '2027-06-30 23:59:59');

-- 孙租客, a renter of 王房东 without a room yet, whose ID card photo is kept in the OSS bucket
-- (stubs/web/max-oss.../OCR/A_13800000010); the profile tests edit his details.
INSERT INTO UserInfo (strPhoneNo, strLoginAccounts, strPassword, strUserName, nSex, nType, nState, nUseFunc, UiVersion, dtBirthdate, strAddress, strCertificate, strLandlordPhoneNo) VALUES
('13800000010', '13800000010', '123456', '孙租客', 0, 1, 1, 0, 0, '1994-04-15', '江苏省南京市玄武区', '320102199404150018', '13800000001');

-- Two scan-to-join applications wait for 李房东 (UI version 1) on Home_Landlord's message list:
-- 孙租客 asks for room 101 and 周租客 for room 201 of 幸福家园.
INSERT INTO SetCardRequestInfo (LanlordPhoneNO, TenantPhoneNO, LowLayerServiceGuid, AreaID, RoomID, State, ExtendData, RequestTime, ExpiredTime) VALUES
('13800000002', '13800000010', '3F2504E0-4F89-11D3-9A0C-0305E82C3301', 2, 5, 1,
 '{"buildName":"幸福家园","floorNo":1,"houseName":"101","qrcodeIndex":1,"qrcodeType":2,"lowPeopleId":0}',
 DATEADD('DAY', -1, CAST(CURRENT_DATE AS TIMESTAMP)), DATEADD('DAY', 30, CAST(CURRENT_DATE AS TIMESTAMP))),
('13800000002', '13800000006', '3F2504E0-4F89-11D3-9A0C-0305E82C3301', 2, 6, 1,
 '{"buildName":"幸福家园","floorNo":2,"houseName":"201","qrcodeIndex":1,"qrcodeType":2,"lowPeopleId":1020}',
 DATEADD('DAY', -1, CAST(CURRENT_DATE AS TIMESTAMP)), DATEADD('DAY', 30, CAST(CURRENT_DATE AS TIMESTAMP)));
