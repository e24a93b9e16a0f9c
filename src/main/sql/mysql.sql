-- CHX-EAI framework tables (MariaDB / MySQL)

-- key sequences: keyname is table.field, or datasource|table.field for a non-default data source
create table keytable (
	keyname varchar(200) not null primary key,
	keyvalue int not null default 0
);

-- application log written by util.LogHandler
create table applog (
	id int not null primary key,
	orgcode varchar(50),
	usercode varchar(50),
	logtime varchar(20),
	ip varchar(50),
	url varchar(255),
	systemid varchar(50),
	subsysid varchar(50),
	modid varchar(50),
	actiontype varchar(50),
	result varchar(10),
	descr text,
	records varchar(255),
	datas text,
	exceptions text
);

create table ou_organize (
	id int not null primary key,
	orgcode varchar(50) not null,
	orgname varchar(100)
);

create table ou_user (
	id int not null primary key,
	userid varchar(50) not null,
	username varchar(100),
	password varchar(100),
	orgcode varchar(50),
	status varchar(10)
);

-- dynamic login tokens: a token is the first 8 characters of encodestring followed by id
create table ou_dynwarrant (
	id int not null primary key,
	encodestring varchar(100) not null,
	logincount int not null default 0,
	userid varchar(50) not null
);

insert into ou_organize (id, orgcode, orgname) values (1, '0001', '总部');
insert into ou_user (id, userid, username, password, orgcode, status) values (1, 'admin', '管理员', 'admin', '0001', '1');
