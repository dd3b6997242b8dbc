-- Backend stand-in: seed data of the card requests (CardHandler), loaded after seed.sql.
-- A low-layer person (CardHolderTable) is found by the account the app gives it: a renter's phone
-- number, or the id that MA 0x0F made for a person without an account.
ALTER TABLE LL_3F2504E0_4F89_11D3_9A0C_0305E82C3301.CardHolderTable ADD COLUMN strAccount VARCHAR(50);
UPDATE LL_3F2504E0_4F89_11D3_9A0C_0305E82C3301.CardHolderTable SET strAccount = '13800000004' WHERE nID = 1001;
UPDATE LL_3F2504E0_4F89_11D3_9A0C_0305E82C3301.CardHolderTable SET strAccount = '13800000005' WHERE nID = 1002;

-- The card number a renter's open-card request (MA 0x0C) carries; 0 when it names none.
ALTER TABLE SetCardRequestInfo ADD COLUMN IF NOT EXISTS CardNo BIGINT DEFAULT 0 NOT NULL;

-- The desk card readers. After MA 0x0A with listening on, the building's reader reads the card
-- queued here for it first (and drops it from the queue); with none queued, a new blank IC card
-- from BlankCardNo. HardwareCardType 1 is an IC card, 3 an ID card.
CREATE TABLE CardReaderQueue (
    ID INT IDENTITY(1,1) PRIMARY KEY,
    ServerId VARCHAR(36) NOT NULL,
    BuildId INT NOT NULL,
    CardNo BIGINT NOT NULL,
    HardwareCardType INT NOT NULL
);
CREATE SEQUENCE BlankCardNo START WITH 3100000100;

-- 吴租客 and 郑租客, renters of 王房东 with no room or card yet, who apply for a card in the card tests.
INSERT INTO UserInfo (strPhoneNo, strLoginAccounts, strPassword, strUserName, nSex, nType, nState, nUseFunc, UiVersion, dtBirthdate, strAddress, strCertificate, strLandlordPhoneNo) VALUES
('13800000007', '13800000007', '123456', '吴租客', 0, 1, 1, 0, 0, '1993-09-09', '四川省成都市武侯区', '510107199309090018', '13800000001'),
('13800000011', '13800000011', '123456', '郑租客', 0, 1, 1, 0, 0, '1991-07-07', '广东省深圳市南山区', '440305199107070019', '13800000001');

-- Two renters of building 2 (幸福家园) without accounts, for the card tests of 李房东: 钱八 in room
-- 101 with an IC card, 郑九 in room 201 with an ID card.
INSERT INTO LL_3F2504E0_4F89_11D3_9A0C_0305E82C3301.CardHolderTable (nID, strName, strSocialSecurity) VALUES
(1004, '钱八', '44140219880808001X'),
(1005, '郑九', '441402198707070023');
INSERT INTO [PersonnelRoomInfo@3F2504E0_4F89_11D3_9A0C_0305E82C3301] VALUES
(1004, 2, 5, '钱八', '44140219880808001X', NULL),
(1005, 2, 6, '郑九', '441402198707070023', NULL);
INSERT INTO [MJAreaAuthorInfo@3F2504E0_4F89_11D3_9A0C_0305E82C3301] (AreaID, PersonnelID, IsPersonnel, IsEnabled, PhoneNo, FullName, IdCardNo, ExpireTime) VALUES
(2, 1004, 1, 1, NULL, '钱八', '44140219880808001X', '2027-09-30 23:59:59'),
(2, 1005, 1, 1, NULL, '郑九', '441402198707070023', '2027-09-30 23:59:59');
INSERT INTO [MJPersonelCardInfo@3F2504E0_4F89_11D3_9A0C_0305E82C3301] VALUES
(3100000004, 1004, 0, 1, 1, '2026-01-01 00:00:00', '2027-09-30 23:59:59'),
(441402198707070023, 1005, 0, 1, 3, '2026-01-01 00:00:00', '2027-09-30 23:59:59');

-- 冯租客 (UI version 1), a renter of 李房东 whose card in building 2 is not yet bound to his account
-- nor activated: person 1006 in room 101 with IC card 3100000006. His child 1007 has a child card
-- (3100000007) but no name or ID card number yet.
INSERT INTO UserInfo (strPhoneNo, strLoginAccounts, strPassword, strUserName, nSex, nType, nState, nUseFunc, UiVersion, dtBirthdate, strAddress, strCertificate, strLandlordPhoneNo) VALUES
('13800000008', '13800000008', '123456', '冯租客', 0, 1, 1, 0, 1, '1992-02-02', '广东省梅州市梅县区', '441402199202020033', '13800000002');
INSERT INTO LL_3F2504E0_4F89_11D3_9A0C_0305E82C3301.CardHolderTable (nID, strName, strSocialSecurity) VALUES
(1006, '冯租客', '441402199202020033'),
(1007, '', NULL);
INSERT INTO LL_3F2504E0_4F89_11D3_9A0C_0305E82C3301.ObjectExtData VALUES
(1006, 58, 'NotifyPhoneNumber', '13800000008'),
(1007, 58, 'GuardianID', '1006');
INSERT INTO [PersonnelRoomInfo@3F2504E0_4F89_11D3_9A0C_0305E82C3301] VALUES
(1006, 2, 5, '冯租客', '441402199202020033', NULL);
INSERT INTO [MJAreaAuthorInfo@3F2504E0_4F89_11D3_9A0C_0305E82C3301] (AreaID, PersonnelID, IsPersonnel, IsEnabled, PhoneNo, FullName, IdCardNo, ExpireTime) VALUES
(2, 1006, 1, 1, '13800000008', '冯租客', '441402199202020033', '2027-09-30 23:59:59'),
(2, 1007, 1, 1, NULL, NULL, NULL, '2027-09-30 23:59:59');
INSERT INTO [MJPersonelCardInfo@3F2504E0_4F89_11D3_9A0C_0305E82C3301] VALUES
(3100000006, 1006, 0, 0, 1, '2026-01-01 00:00:00', '2027-09-30 23:59:59'),
(3100000007, 1007, 0, 1, 1, '2026-01-01 00:00:00', '2027-09-30 23:59:59');
