-- Backend stand-in: the money part's data. The bill server (HTTP 8118, MoneyHandler.bill):
-- common fee items, each building's fee setup and room rents, the monthly bills of the rooms
-- (Duration yyyyMM, the fee as the app's JSON) with their revisions, and the print devices.
-- The agent payments (MA PAY_*): an order per payment, a row per renter paid for.
CREATE TABLE BillCommonFee (
    ID INT IDENTITY(1,1) PRIMARY KEY,
    Type INT NOT NULL,
    Name NVARCHAR(20) NOT NULL,
    Unit NVARCHAR(10) NOT NULL,
    MaxValue DOUBLE NOT NULL
);
CREATE TABLE BillBuildingFee (
    ServiceId VARCHAR(36) NOT NULL,
    BuildingId INT NOT NULL,
    FeeJson NVARCHAR(4000) NOT NULL,
    PRIMARY KEY (ServiceId, BuildingId)
);
CREATE TABLE BillRoomRent (
    ServiceId VARCHAR(36) NOT NULL,
    BuildingId INT NOT NULL,
    RoomId INT NOT NULL,
    Rent DOUBLE NOT NULL,
    PRIMARY KEY (ServiceId, RoomId)
);
CREATE TABLE BillInfo (
    BillId VARCHAR(20) PRIMARY KEY,
    ServiceId VARCHAR(36) NOT NULL,
    BuildingId INT NOT NULL,
    RoomId INT NOT NULL,
    Duration CHAR(6) NOT NULL,
    FeeJson NVARCHAR(4000) NOT NULL
);
CREATE TABLE BillHistory (
    ID INT IDENTITY(1,1) PRIMARY KEY,
    BillId VARCHAR(20) NOT NULL,
    Content NVARCHAR(4000) NOT NULL,
    ModifyTime DATETIME NOT NULL
);
-- DeviceType 1: a receipt printer (Bluetooth address).
CREATE TABLE BillDevice (
    ServiceId VARCHAR(36) NOT NULL,
    BuildingId INT NOT NULL,
    DeviceType INT NOT NULL,
    DeviceAddress VARCHAR(40) NOT NULL
);
-- PayType 2 the payer pays in the WeChat app, 4 the renter scans a code. TradeState as WeChat
-- tells it (NOTPAY until WeChat reports the payment). Amounts in fen.
CREATE TABLE PayOrder (
    OrderNO VARCHAR(32) PRIMARY KEY,
    ServiceGuid VARCHAR(36) NOT NULL,
    BuildingID INT NOT NULL,
    BillType INT NOT NULL,
    PayerIdentity INT NOT NULL,
    PayerName NVARCHAR(50),
    PayerPhoneNO VARCHAR(20),
    PayType INT NOT NULL,
    Platform INT NOT NULL,
    Amount INT NOT NULL,
    TradeState VARCHAR(20) NOT NULL,
    CreateTime DATETIME NOT NULL,
    FinishTime DATETIME
);
CREATE TABLE PayOrderItem (
    ID INT IDENTITY(1,1) PRIMARY KEY,
    OrderNO VARCHAR(32) NOT NULL,
    BuyerName NVARCHAR(50),
    BuyerPhoneNO VARCHAR(20),
    PersonnelID VARCHAR(20) NOT NULL,
    BuildingID INT NOT NULL,
    BuildingName NVARCHAR(50),
    RoomID INT NOT NULL,
    RoomName NVARCHAR(50),
    AuthorBeginTime DATETIME,
    ExtensionAmount INT NOT NULL,
    RealExtensionAmount INT NOT NULL,
    Amount INT NOT NULL
);

INSERT INTO BillCommonFee (Type, Name, Unit, MaxValue) VALUES
(1, '水费', '吨', 10000),
(1, '电费', '度', 100000),
(0, '网费', '月', 10000),
(0, '管理费', '月', 10000);

INSERT INTO BillBuildingFee VALUES
('3F2504E0-4F89-11D3-9A0C-0305E82C3301', 1,
 '[{"type":1,"name":"水费","max":10000,"price":5,"unit":"吨"},{"type":1,"name":"电费","max":100000,"price":1.2,"unit":"度"},{"type":0,"name":"网费","value":50,"unit":"月"}]');

INSERT INTO BillRoomRent VALUES
('3F2504E0-4F89-11D3-9A0C-0305E82C3301', 1, 1, 1500),
('3F2504E0-4F89-11D3-9A0C-0305E82C3301', 1, 2, 1200),
('3F2504E0-4F89-11D3-9A0C-0305E82C3301', 2, 6, 2000);

-- Room 102 of building 1 (赵六) has this month's bill: 1200 + water 8 t × 5 + power 100 × 1.2 + 50.
INSERT INTO BillInfo VALUES
('B000001', '3F2504E0-4F89-11D3-9A0C-0305E82C3301', 1, 2, FORMATDATETIME(CURRENT_DATE, 'yyyyMM'),
 '{"name":"赵六","drawer":"王房东","remark":"","rentAmount":1200,"residualAmount":0,"amount":[{"type":1,"name":"水费","start":112,"end":120,"max":10000,"price":5,"unit":"吨"},{"type":1,"name":"电费","start":3300,"end":3400,"max":100000,"price":1.2,"unit":"度"},{"type":0,"name":"网费","value":50,"unit":"月"}]}');
INSERT INTO BillHistory (BillId, Content, ModifyTime)
SELECT BillId, FeeJson, DATEADD('DAY', -1, CURRENT_TIMESTAMP) FROM BillInfo;

INSERT INTO BillDevice VALUES
('3F2504E0-4F89-11D3-9A0C-0305E82C3301', 1, 1, '00:11:22:33:44:55');

-- 李房东 paid 刘租客's card fee for six months (building 2, room 201).
INSERT INTO PayOrder VALUES
('202611010930000001', '3F2504E0-4F89-11D3-9A0C-0305E82C3301', 2, 2, 2, '李房东', '13800000002', 2, 1, 3000, 'SUCCESS',
 '2026-11-01 09:30:00', '2026-11-01 09:31:00');
INSERT INTO PayOrderItem (OrderNO, BuyerName, BuyerPhoneNO, PersonnelID, BuildingID, BuildingName, RoomID, RoomName,
    AuthorBeginTime, ExtensionAmount, RealExtensionAmount, Amount) VALUES
('202611010930000001', '刘租客', '13800000005', '1002', 2, '幸福家园', 6, '201', '2027-06-30 23:59:59', 6, 6, 3000);
